package com.gs.gapp.metamodel.basic.options;

/**
 * A named option.
 */
public class OptionDefinition {

	private final String name;

	/**
	 * @param name
	 */
	public OptionDefinition(String name) {
		this.name = name;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * A value of an option.
	 */
	public static class OptionValue {

		private final OptionDefinition optionDefinition;
		private final Object value;

		/**
		 * @param optionDefinition the option this is a value of
		 * @param value
		 */
		public OptionValue(OptionDefinition optionDefinition, Object value) {
			this.optionDefinition = optionDefinition;
			this.value = value;
		}

		/**
		 * @return the optionDefinition
		 */
		public OptionDefinition getOptionDefinition() {
			return optionDefinition;
		}

		/**
		 * @return the value
		 */
		public Object getValue() {
			return value;
		}
	}
}
