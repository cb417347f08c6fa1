package com.gs.gapp.metamodel.converter;

import com.gs.gapp.metamodel.basic.ModelElement;
import com.gs.gapp.metamodel.basic.ModelElementI;
import com.gs.gapp.metamodel.basic.OptionsI;
import com.gs.gapp.metamodel.basic.options.ConverterOptions;
import com.gs.gapp.metamodel.basic.options.OptionDefinition;

/**
 * An abstract implementation of a M2M model element converter which
 * maps original metamodel elements to metamodel elements. 
 * 
 *
 * @param <S> the type of the original model element
 * @param <T> the type of the generated model element
 */
public abstract class AbstractM2MModelElementConverter<S extends ModelElementI, T extends ModelElementI> extends AbstractModelElementConverter<S, T> {

	/**
	 * @param modelConverter
	 */
	public AbstractM2MModelElementConverter(AbstractConverter modelConverter) {
		super(modelConverter);
	}

	/**
	 * @param modelConverter
	 * @param modelElementConverterBehavior
	 */
	public AbstractM2MModelElementConverter(AbstractConverter modelConverter,
			ModelElementConverterBehavior modelElementConverterBehavior) {
		super(modelConverter, modelElementConverterBehavior);
	}

	/**
	 * @param modelConverter
	 * @param previousResultingElementRequired
	 * @param indirectConversionOnly
	 * @param createAndConvertInOneGo
	 */
	public AbstractM2MModelElementConverter(AbstractConverter modelConverter,
			boolean previousResultingElementRequired,
			boolean indirectConversionOnly, boolean createAndConvertInOneGo) {
		super(modelConverter, previousResultingElementRequired,
				indirectConversionOnly, createAndConvertInOneGo);
	}

	/**
	 * Copies the documentation, the generation flag and the options of the original
	 * model element to the resulting model element.
	 * 
	 * @param originalModelElement
	 * @param resultingModelElement
	 */
	@Override
	protected void onConvert(S originalModelElement, T resultingModelElement) {
		// converting of the doc instance (contains the element documentation)
		convertDoc(originalModelElement, resultingModelElement);

		// Only a ModelElement has a module, so other originals never lose the generation flag
		// here. This method only ever clears the flag and never sets it to true, so a result that
		// is already not generated stays that way.
		if(originalModelElement instanceof ModelElement) {
			ModelElement modelElement = (ModelElement)originalModelElement;
			// A null module or null converter options leaves the flag as it is. In that case every
			// module counts as one to be generated.
			if(modelElement.getModule() != null && getConverterOptions() != null
					&& !getConverterOptions().isModuleToBeGenerated(modelElement.getModule().getName())) {
				// if the module of the original model element is not listed in the module to be generated option
				// then we set the generated attribute of the resulting model element to false

				resultingModelElement.setGenerated(false);
			}

			// This check sits inside the ModelElement branch, so a not-generated flag on other
			// element types is not passed on.
			if (!originalModelElement.isGenerated()) {
				resultingModelElement.setGenerated(false);
			}
		}		

		// Both sides must carry options. The original's option values are added to the result, and
		// options the result already has are not removed.
		if(originalModelElement instanceof OptionsI && resultingModelElement instanceof OptionsI) {
			OptionsI originalElementWithOptions = (OptionsI)originalModelElement;
			OptionsI elementWithOptions = (OptionsI)resultingModelElement;
			for(OptionDefinition.OptionValue optionValue : originalElementWithOptions.getOptions()) {
				elementWithOptions.addOptions(optionValue);
			}
		}

	}

	/**
	 * Copies the documentation from the original model element to the generated model element
	 * 
	 * @param originalModelElement
	 * @param resultingModelElement
	 */
	protected void convertDoc(ModelElementI originalModelElement, ModelElementI resultingModelElement) {
		// The body is replaced, not merged, so any body set earlier on the result is lost.
		resultingModelElement.setBody(originalModelElement.getBody());
	}

	protected ConverterOptions getConverterOptions() {
		return getModelConverter().getConverterOptions();
	}
}
