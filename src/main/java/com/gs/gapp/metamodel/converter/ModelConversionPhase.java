/*
 * Names the phases of a model conversion, from START to VALIDATION.
 */
package com.gs.gapp.metamodel.converter;

public enum ModelConversionPhase {
	/**
	 * Declaration order sets each constant's ordinal, so reordering changes ordinal() and
	 * compareTo() results.
	 */
	START, NORMALIZATION, COMPATIBILITY_CHECK, ELEMENT_PREDEFINITION, CONVERSION, CONSOLIDATION, VALIDATION

}
