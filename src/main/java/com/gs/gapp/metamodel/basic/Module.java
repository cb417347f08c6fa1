package com.gs.gapp.metamodel.basic;

/**
 * A module of model elements; the converter options tell whether it is generated.
 */
public class Module extends ModelElement {

	/**
	 * @param name the module name
	 */
	public Module(String name) {
		super(name);
	}
}
