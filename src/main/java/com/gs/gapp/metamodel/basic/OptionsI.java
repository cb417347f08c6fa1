package com.gs.gapp.metamodel.basic;

import java.util.Collection;

import com.gs.gapp.metamodel.basic.options.OptionDefinition;

/**
 * An element that carries option values.
 */
public interface OptionsI {

	Collection<OptionDefinition.OptionValue> getOptions();

	void addOptions(OptionDefinition.OptionValue... optionValues);
}
