/*
 * Immutable key identifying one conversion by an original model element, an optional contextual
 * element and a converter class. Equality compares all three by reference, and the hash is taken
 * from a string built from the elements' hash codes and the class name.
 */
package com.gs.gapp.metamodel.converter;

public final class OriginalModelElementKey {

	private final Object originalModelElement;
	private final Object contextualModelElement;
	private final Class<?> modelElementConverterClass;
	
	
	public OriginalModelElementKey(Object originalModelElement, Object contextualModelElement, Class<?> modelElementConverterClass) {
		// The original element must be non-null because hashCode dereferences it; the contextual
		// element may be null.
		if(originalModelElement == null) {
			throw new NullPointerException("original model element must not be null");
		}
		if(modelElementConverterClass == null) {
			throw new NullPointerException("model element converter class must not be null");
		}
		this.originalModelElement = originalModelElement;
		this.contextualModelElement = contextualModelElement;
		this.modelElementConverterClass = modelElementConverterClass;
	}

	
	/**
	 * The contextual element is null here, so this key equals one from the three-argument
	 * constructor only when that was also given null.
	 */
	public OriginalModelElementKey(Object originalModelElement, Class<?> modelElementConverterClass) {
		if(originalModelElement == null) {
			throw new NullPointerException("original model element must not be null");
		}
		if(modelElementConverterClass == null) {
			throw new NullPointerException("model element converter class must not be null");
		}
		this.originalModelElement = originalModelElement;
		this.contextualModelElement = null;
		this.modelElementConverterClass = modelElementConverterClass;
	}

	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Non-key objects and null fail this test, so equals returns false for them.
		if(obj instanceof OriginalModelElementKey) {
			OriginalModelElementKey omek = (OriginalModelElementKey) obj;
			// model elements and converter class are compared by identity
			result = this.originalModelElement == omek.originalModelElement &&
					 this.contextualModelElement == omek.contextualModelElement &&
					 this.modelElementConverterClass == omek.modelElementConverterClass;
		}
		return result;
	}

	
	@Override
	public int hashCode() {
		// For example, an original hashing to 7 and no context give "7_" plus the class name; a
		// context hashing to 3 gives "7_3_" plus the class name. Keys that are equal by identity
		// share hash codes, so the hash agrees with equals.
		return (
				""+originalModelElement.hashCode() + "_" +
				(this.contextualModelElement == null ? "" : contextualModelElement.hashCode() + "_") +
				modelElementConverterClass.getName()).hashCode();
	}

	
	/**
	 * @return the modelElementConverterClass
	 */
	public final Class<?> getModelElementConverterClass() {
		return this.modelElementConverterClass;
	}

	/**
	 * @return the originalModelElement
	 */
	public final Object getOriginalModelElement() {
		return this.originalModelElement;
	}

	/**
	 * @return the contextualModelElement
	 */
	public final Object getContextualModelElement() {
		return this.contextualModelElement;
	}


	@Override
	public String toString() {
		return "OriginalModelElementKey [originalModelElement=" + originalModelElement + ", contextualModelElement="
				+ contextualModelElement + ", modelElementConverterClass=" + modelElementConverterClass + "]";
	}
	
	
	
}
