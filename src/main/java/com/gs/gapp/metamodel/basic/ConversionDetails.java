package com.gs.gapp.metamodel.basic;

import java.util.Collection;

import com.gs.gapp.metamodel.basic.options.OptionDefinition;

/**
 * Tells which model converter and which model element converter created a model element,
 * and with which options of the model converter.
 */
public class ConversionDetails {

	private final String modelConverterClassName;
	private final String elementConverterClassName;
	private final Collection<OptionDefinition.OptionValue> modelConverterOptions;

	/**
	 * @param modelConverterClassName
	 * @param elementConverterClassName
	 * @param modelConverterOptions
	 */
	public ConversionDetails(String modelConverterClassName, String elementConverterClassName,
			Collection<OptionDefinition.OptionValue> modelConverterOptions) {
		this.modelConverterClassName = modelConverterClassName;
		this.elementConverterClassName = elementConverterClassName;
		this.modelConverterOptions = modelConverterOptions;
	}

	/**
	 * @return the modelConverterClassName
	 */
	public String getModelConverterClassName() {
		return modelConverterClassName;
	}

	/**
	 * @return the elementConverterClassName
	 */
	public String getElementConverterClassName() {
		return elementConverterClassName;
	}

	/**
	 * @return the modelConverterOptions
	 */
	public Collection<OptionDefinition.OptionValue> getModelConverterOptions() {
		return modelConverterOptions;
	}
}
