package com.gs.gapp.metamodel.basic;

/**
 * An element that knows the element it was converted from.
 */
public interface ModelElementTraceabilityI {

	/**
	 * @return the original model element or a {@link ModelElementWrapper} around it
	 */
	Object getOriginatingElement();

	void setOriginatingElement(Object originatingElement);
}
