package com.gs.gapp.metamodel.converter;

/**
 * The flags that tell how a model element converter takes part in a conversion.
 */
public class ModelElementConverterBehavior {

	/**
	 * All three flags false.
	 */
	public static final ModelElementConverterBehavior DEFAULT = new ModelElementConverterBehavior(false, false, false);

	private final boolean previousResultingElementRequired;
	private final boolean indirectConversionOnly;
	private final boolean createAndConvertInOneGo;

	/**
	 * @param previousResultingElementRequired
	 * @param indirectConversionOnly
	 * @param createAndConvertInOneGo
	 */
	public ModelElementConverterBehavior(boolean previousResultingElementRequired,
			boolean indirectConversionOnly, boolean createAndConvertInOneGo) {
		this.previousResultingElementRequired = previousResultingElementRequired;
		this.indirectConversionOnly = indirectConversionOnly;
		this.createAndConvertInOneGo = createAndConvertInOneGo;
	}

	/**
	 * @return the previousResultingElementRequired
	 */
	public boolean isPreviousResultingElementRequired() {
		return previousResultingElementRequired;
	}

	/**
	 * @return the indirectConversionOnly
	 */
	public boolean isIndirectConversionOnly() {
		return indirectConversionOnly;
	}

	/**
	 * @return the createAndConvertInOneGo
	 */
	public boolean isCreateAndConvertInOneGo() {
		return createAndConvertInOneGo;
	}
}
