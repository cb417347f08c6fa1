package com.gs.gapp.metamodel.basic.options;

import java.util.Arrays;
import java.util.Collection;

/**
 * Reads the options of a model converter.
 */
public class ConverterOptions {

	/**
	 * Its value lists the names of the modules to be generated, separated by commas.
	 */
	public static final OptionDefinition OPTION_MODULES_TO_BE_GENERATED = new OptionDefinition("modules.to.be.generated");

	private final Collection<OptionDefinition.OptionValue> options;

	/**
	 * @param options the options of the model converter
	 */
	public ConverterOptions(Collection<OptionDefinition.OptionValue> options) {
		this.options = options;
	}

	/**
	 * @param moduleName
	 * @return true if the module is listed in the modules to be generated option, or if that option is absent
	 */
	public boolean isModuleToBeGenerated(String moduleName) {
		for(OptionDefinition.OptionValue optionValue : options) {
			if(OPTION_MODULES_TO_BE_GENERATED.getName().equals(optionValue.getOptionDefinition().getName())) {
				return Arrays.asList(String.valueOf(optionValue.getValue()).split("\\s*,\\s*")).contains(moduleName);
			}
		}
		return true;
	}
}
