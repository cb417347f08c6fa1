package com.gs.gapp.metamodel.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.jenerateit.modelconverter.ModelConverterException;

import com.gs.gapp.metamodel.basic.Model;
import com.gs.gapp.metamodel.basic.ModelElementI;
import com.gs.gapp.metamodel.basic.options.ConverterOptions;
import com.gs.gapp.metamodel.basic.options.OptionDefinition;

/**
 * An abstract implementation of a model converter which converts original model elements
 * into a model. It owns the model element converters that the concrete subclass supplies,
 * their caches, locks and lookup tables and the messages of the conversion, and runs the
 * conversion through the phases of {@link ModelConversionPhase}.
 */
public abstract class AbstractConverter {

	private final Collection<OptionDefinition.OptionValue> options;
	private final ConverterOptions converterOptions;

	private final ConverterCache<OriginalModelElementKey, ModelElementI> conversionCache = new ConverterCache<>();
	private final ConverterCache<OriginalModelElementKey, ModelElementI> creationCache = new ConverterCache<>();
	private final Set<OriginalModelElementKey> converterLocks = new HashSet<>();
	private final Set<OriginalModelElementKey> contextualConverterLookupTable = new HashSet<>();
	private final Map<OriginalModelElementKey, AbstractModelElementConverter<?, ?>> delayedConversions = new LinkedHashMap<>();
	private final List<LogRecord> messages = new ArrayList<>();
	private final List<AbstractModelElementConverter<?, ?>> modelElementConverters = new ArrayList<>();
	private Model model = new Model();
	private ModelConversionPhase modelConversionPhase;

	/**
	 * @param options the options of this model converter, null for none
	 */
	public AbstractConverter(Collection<OptionDefinition.OptionValue> options) {
		this.options = options;
		this.converterOptions = options == null ? null : new ConverterOptions(options);
	}

	/**
	 * Converts the given original model elements into a new model, going through the phases
	 * of {@link ModelConversionPhase} in their declared order.
	 * 
	 * @param originalModelElements the elements to be converted
	 * @return the resulting model
	 * @throws ModelConverterException when an error was registered during the conversion
	 */
	public Model convert(Collection<?> originalModelElements) {
		for(ModelConversionPhase phase : ModelConversionPhase.values()) {
			this.modelConversionPhase = phase;
			switch(phase) {
			case START:
				start();
				break;
			case CONVERSION:
				convertOriginalModelElements(originalModelElements);
				break;
			case CONSOLIDATION:
				performDelayedConversions();
				break;
			default:
				break;
			}
			onModelConversionPhase(phase);
		}

		// the validation ends after the subclass' own work for it, so that its errors count too
		StringBuilder errors = new StringBuilder();
		for(LogRecord message : messages) {
			if(message.getLevel() == Level.SEVERE) {
				errors.append(errors.length() > 0 ? "; " : "").append(message.getMessage());
			}
		}
		if(errors.length() > 0) {
			throw new ModelConverterException("the model conversion ended with errors: " + errors);
		}
		return model;
	}

	/**
	 * Overwriting this method allows you to add your own work to each phase. It is called
	 * after the work that this class does for the phase.
	 * 
	 * @param phase the current phase
	 */
	protected void onModelConversionPhase(ModelConversionPhase phase) {
		//-- do nothing, may be implemented by sub-classes
	}

	/**
	 * @return the model element converters of this model converter, each created with this model converter
	 */
	protected abstract Collection<AbstractModelElementConverter<?, ?>> onGetModelElementConverters();

	private void start() {
		conversionCache.clear();
		creationCache.clear();
		converterLocks.clear();
		contextualConverterLookupTable.clear();
		delayedConversions.clear();
		messages.clear();
		model = new Model();

		modelElementConverters.clear();
		Collection<AbstractModelElementConverter<?, ?>> converters = onGetModelElementConverters();
		Set<Class<?>> excludedConverterClasses = new HashSet<>();
		for(AbstractModelElementConverter<?, ?> converter : converters) {
			excludedConverterClasses.addAll(converter.getExcludedModelElementConverters());
		}
		for(AbstractModelElementConverter<?, ?> converter : converters) {
			if(!excludedConverterClasses.contains(converter.getClass())) {
				modelElementConverters.add(converter);
			}
		}
	}

	private void convertOriginalModelElements(Collection<?> originalModelElements) {
		List<Runnable> conversionsAfterCreation = new ArrayList<>();
		for(Object originalModelElement : originalModelElements) {
			List<AbstractModelElementConverter<?, ?>> responsibleConverters = new ArrayList<>();
			for(AbstractModelElementConverter<?, ?> converter : modelElementConverters) {
				if(!converter.isIndirectConversionOnly() && !converter.isPreviousResultingElementRequired()
						&& converter.isResponsibleFor(originalModelElement, null)) {
					responsibleConverters.add(converter);
				}
			}

			Set<AbstractModelElementConverter<?, ?>> hiddenConverters = new HashSet<>();
			for(AbstractModelElementConverter<?, ?> converter : responsibleConverters) {
				for(AbstractModelElementConverter<?, ?> otherConverter : responsibleConverters) {
					AbstractModelElementConverter<?, ?> hiddenConverter = converter.getHiddenModelElementConverter(otherConverter);
					if(hiddenConverter != null) {
						hiddenConverters.add(hiddenConverter);
					}
				}
			}
			responsibleConverters.removeAll(hiddenConverters);

			for(AbstractModelElementConverter<?, ?> converter : responsibleConverters) {
				// create() gives null for an ignored original
				ModelElementI result = converter.create(originalModelElement);
				if(result != null) {
					addModelElement(result, null);
					if(converter.isCreateAndConvertInOneGo()) {
						converter.convert(originalModelElement, result);
					} else {
						conversionsAfterCreation.add(() -> converter.convert(originalModelElement, result));
					}
				}
			}
		}
		conversionsAfterCreation.forEach(Runnable::run);
	}

	private void performDelayedConversions() {
		// a conversion may add further delayed conversions
		while(!delayedConversions.isEmpty()) {
			OriginalModelElementKey key = delayedConversions.keySet().iterator().next();
			AbstractModelElementConverter<?, ?> converter = delayedConversions.remove(key);
			converter.convert(key.getOriginalModelElement(), creationCache.get(key), (ModelElementI)key.getContextualModelElement());
		}
	}

	/**
	 * @param originalModelElement
	 * @return true if the given original model element shall not be converted
	 */
	protected boolean isIgnored(Object originalModelElement) {
		return false;
	}

	/**
	 * @param originalModelElement
	 * @param resultClass
	 * @param previousResultingModelElement
	 * @param converterClasses the converter classes that the caller selects among the result
	 * @return the model element converters responsible for the original model element in the given context whose target class is the result class or a subclass of it
	 */
	protected List<AbstractModelElementConverter<?, ?>> getModelElementConverters(Object originalModelElement,
			Class<? extends ModelElementI> resultClass, ModelElementI previousResultingModelElement, Class<?>... converterClasses) {
		List<AbstractModelElementConverter<?, ?>> result = new ArrayList<>();
		for(AbstractModelElementConverter<?, ?> converter : modelElementConverters) {
			if(converter.isResponsibleFor(originalModelElement, previousResultingModelElement)
					&& resultClass.isAssignableFrom(converter.getTargetClass())) {
				result.add(converter);
			}
		}
		return result;
	}

	/**
	 * @param key the key of the element in the creation cache
	 * @param modelElementConverter the converter that converts the element in the consolidation phase
	 */
	protected void addToDelayedConversion(OriginalModelElementKey key, AbstractModelElementConverter<?, ?> modelElementConverter) {
		delayedConversions.put(key, modelElementConverter);
	}

	protected ModelElementI getConvertedModelElementFromConversionCache(Object originalModelElement, AbstractModelElementConverter<?, ?> modelElementConverter) {
		return conversionCache.get(new OriginalModelElementKey(originalModelElement, modelElementConverter.getClass()));
	}

	protected void setConvertedModelElementInConversionCache(Object originalModelElement, AbstractModelElementConverter<?, ?> modelElementConverter, ModelElementI modelElement) {
		conversionCache.put(new OriginalModelElementKey(originalModelElement, modelElementConverter.getClass()), modelElement);
	}

	protected ModelElementI getConvertedModelElementFromCreationCache(Object originalModelElement, ModelElementI previouslyCreatedModelElement, AbstractModelElementConverter<?, ?> modelElementConverter) {
		return creationCache.get(new OriginalModelElementKey(originalModelElement, previouslyCreatedModelElement, modelElementConverter.getClass()));
	}

	protected void setConvertedModelElementInCreationCache(Object originalModelElement, ModelElementI previouslyCreatedModelElement, AbstractModelElementConverter<?, ?> modelElementConverter, ModelElementI modelElement) {
		creationCache.put(new OriginalModelElementKey(originalModelElement, previouslyCreatedModelElement, modelElementConverter.getClass()), modelElement);
	}

	protected ConverterCache<OriginalModelElementKey, ModelElementI> getConversionCache() {
		return conversionCache;
	}

	protected ConverterCache<OriginalModelElementKey, ModelElementI> getCreationCache() {
		return creationCache;
	}

	protected Set<OriginalModelElementKey> getConverterLocks() {
		return converterLocks;
	}

	protected Set<OriginalModelElementKey> getContextualConverterLookupTable() {
		return contextualConverterLookupTable;
	}

	/**
	 * @return the options of this model converter, null when it was given none
	 */
	public Collection<OptionDefinition.OptionValue> getOptions() {
		return options;
	}

	/**
	 * @return a reader of the options of this model converter, null when it was given none
	 */
	public ConverterOptions getConverterOptions() {
		return converterOptions;
	}

	/**
	 * @return the model being generated
	 */
	public Model getModel() {
		return model;
	}

	/**
	 * @param modelElement the element to be added to the model
	 * @param namespace the namespace in which the element shall be put, null for none
	 */
	public void addModelElement(ModelElementI modelElement, String namespace) {
		model.addModelElement(modelElement, namespace);
	}

	/**
	 * @return the current phase of the conversion, null before the first conversion
	 */
	public ModelConversionPhase getModelConversionPhase() {
		return modelConversionPhase;
	}

	/**
	 * @return the errors (level SEVERE), warnings and infos registered during the conversion, in the order they were registered
	 */
	public List<LogRecord> getMessages() {
		return messages;
	}

	public void addError(String message) {
		addMessage(Level.SEVERE, message, null);
	}

	public void addError(String message, Throwable th) {
		addMessage(Level.SEVERE, message, th);
	}

	public void addWarning(String message) {
		addMessage(Level.WARNING, message, null);
	}

	public void addWarning(String message, Throwable th) {
		addMessage(Level.WARNING, message, th);
	}

	public void addInfo(String message) {
		addMessage(Level.INFO, message, null);
	}

	private void addMessage(Level level, String message, Throwable th) {
		LogRecord logRecord = new LogRecord(level, message);
		logRecord.setThrown(th);
		messages.add(logRecord);
	}
}
