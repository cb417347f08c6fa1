package com.gs.gapp.metamodel.basic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import com.gs.gapp.metamodel.basic.options.OptionDefinition;

/**
 * A named model element that belongs to a module, knows the element it was converted from
 * and carries option values. It is generated until something clears that flag.
 */
public class ModelElement implements ModelElementI, ModelElementTraceabilityI, OptionsI {

	private final String name;
	private Module module;
	private boolean generated = true;
	private String body;
	private ConversionDetails conversionDetails;
	private Object originatingElement;
	private final Collection<OptionDefinition.OptionValue> options = new ArrayList<>();

	/**
	 * @param name
	 */
	public ModelElement(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the module, may be null
	 */
	public Module getModule() {
		return module;
	}

	/**
	 * @param module the module to set
	 */
	public void setModule(Module module) {
		this.module = module;
	}

	@Override
	public boolean isGenerated() {
		return generated;
	}

	@Override
	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	@Override
	public String getBody() {
		return body;
	}

	@Override
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * @return the conversionDetails, null for an element that no converter created
	 */
	public ConversionDetails getConversionDetails() {
		return conversionDetails;
	}

	@Override
	public void setConversionDetails(ConversionDetails conversionDetails) {
		this.conversionDetails = conversionDetails;
	}

	@Override
	public Object getOriginatingElement() {
		return originatingElement;
	}

	@Override
	public void setOriginatingElement(Object originatingElement) {
		this.originatingElement = originatingElement;
	}

	@Override
	public Collection<OptionDefinition.OptionValue> getOptions() {
		return options;
	}

	@Override
	public void addOptions(OptionDefinition.OptionValue... optionValues) {
		options.addAll(Arrays.asList(optionValues));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + name;
	}
}
