package com.gs.gapp.metamodel.basic;

/**
 * An element of a metamodel, the result of every model element converter.
 */
public interface ModelElementI {

	/**
	 * @return true if a generator shall generate something for this element
	 */
	boolean isGenerated();

	void setGenerated(boolean generated);

	/**
	 * @return the documentation of this element
	 */
	String getBody();

	void setBody(String body);

	/**
	 * @param conversionDetails tells which converters created this element
	 */
	void setConversionDetails(ConversionDetails conversionDetails);
}
