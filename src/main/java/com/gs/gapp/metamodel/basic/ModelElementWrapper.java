package com.gs.gapp.metamodel.basic;

/**
 * Wraps an original model element that is not traceable itself.
 */
public class ModelElementWrapper {

	private final Object wrappedElement;

	/**
	 * @param wrappedElement
	 */
	public ModelElementWrapper(Object wrappedElement) {
		this.wrappedElement = wrappedElement;
	}

	/**
	 * @return the wrappedElement
	 */
	public Object getWrappedElement() {
		return wrappedElement;
	}
}
