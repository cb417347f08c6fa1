package com.gs.gapp.metamodel.converter;

import com.gs.gapp.metamodel.basic.ConversionDetails;
import com.gs.gapp.metamodel.basic.Model;
import com.gs.gapp.metamodel.basic.ModelElementI;
import com.gs.gapp.metamodel.basic.ModelElementTraceabilityI;
import com.gs.gapp.metamodel.basic.ModelElementWrapper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jenerateit.modelconverter.ModelConverterException;

/**
 * An abstract implementation of a converter which converts a single element
 * of type S into an element of type T.
 *
 * @param <S> the type of the original model element
 * @param <T> the type of the generated model element
 */
public abstract class AbstractModelElementConverter<S, T extends ModelElementI> {

	/**
	 * All caches, locks and lookup tables belong to this model converter. The element converter
	 * itself keeps only its flags and its behavior.
	 */
	private final AbstractConverter modelConverter;

	private final boolean previousResultingElementRequired;
	private final boolean indirectConversionOnly;
	private final boolean createAndConvertInOneGo;

	private final ModelElementConverterBehavior modelElementConverterBehavior;

	/**
	 * @param modelConverter
	 */
	public AbstractModelElementConverter(AbstractConverter modelConverter) {
		if(modelConverter == null) throw new NullPointerException("convert parameter must not be null");

		this.modelConverter = modelConverter;
		this.previousResultingElementRequired = ModelElementConverterBehavior.DEFAULT.isPreviousResultingElementRequired();
		this.indirectConversionOnly = ModelElementConverterBehavior.DEFAULT.isIndirectConversionOnly();
		this.createAndConvertInOneGo = ModelElementConverterBehavior.DEFAULT.isCreateAndConvertInOneGo();

		this.modelElementConverterBehavior = ModelElementConverterBehavior.DEFAULT;
	}

	public AbstractModelElementConverter(AbstractConverter modelConverter,
			ModelElementConverterBehavior modelElementConverterBehavior) {
		if(modelConverter == null) throw new NullPointerException("convert parameter must not be null");
		this.modelConverter = modelConverter;

		// Calling a method on a null behavior throws a NullPointerException, so this constructor
		// needs a non-null behavior.
		this.previousResultingElementRequired = modelElementConverterBehavior.isPreviousResultingElementRequired();
		this.indirectConversionOnly = modelElementConverterBehavior.isIndirectConversionOnly();
		this.createAndConvertInOneGo = modelElementConverterBehavior.isCreateAndConvertInOneGo();

		this.modelElementConverterBehavior = modelElementConverterBehavior; 
	}

	/**
	 * @param modelConverter
	 */
	public AbstractModelElementConverter(AbstractConverter modelConverter,
			boolean previousResultingElementRequired, 
			boolean indirectConversionOnly,
			boolean createAndConvertInOneGo) {
		if(modelConverter == null) throw new NullPointerException("convert parameter must not be null");

		this.modelConverter = modelConverter;
		this.previousResultingElementRequired = previousResultingElementRequired;
		this.indirectConversionOnly = indirectConversionOnly;
		this.createAndConvertInOneGo = createAndConvertInOneGo;

		// With no behavior object, isCreateAndConvertInOneGoForIndirectConversion() uses
		// indirectConversionOnly instead of createAndConvertInOneGo.
		this.modelElementConverterBehavior = null;
	}

	/**
	 * @return the convert object (model converter object) which this model element converter belongs to
	 */
	protected AbstractConverter getModelConverter() {
		return this.modelConverter;
	}

	/**
	 * @param originalModelElement
	 * @return
	 */
	public final ModelElementI getConvertedModelElement(Object originalModelElement) {
		// The conversion cache is keyed by the original element and by this converter instance.
		return modelConverter.getConvertedModelElementFromConversionCache(originalModelElement, this);
	}

	/**
	 * @param originalModelElement
	 * @param modelElement
	 */
	protected void setConvertedModelElement(Object originalModelElement, ModelElementI modelElement) {
		modelConverter.setConvertedModelElementInConversionCache(originalModelElement, this, modelElement);
	}

	/**
	 * @param originalModelElement
	 * @param previouslyCreatedModelElement 
	 * @return
	 */
	public final ModelElementI getCreatedModelElement(Object originalModelElement, ModelElementI previouslyCreatedModelElement) {
		return modelConverter.getConvertedModelElementFromCreationCache(originalModelElement, previouslyCreatedModelElement, this);
	}

	/**
	 * @param originalModelElement
	 * @param previouslyCreatedModelElement 
	 * @param modelElement
	 */
	protected void setCreatedModelElement(Object originalModelElement, ModelElementI previouslyCreatedModelElement, ModelElementI modelElement) {
		modelConverter.setConvertedModelElementInCreationCache(originalModelElement, previouslyCreatedModelElement, this, modelElement);
	}

	/**
	 * This method either examines the source class of your converter class, or checks whether
	 * the given original model element is an instance of the source class of the converter.
	 * Please note that the source class attribute of a converter class needs to be set
	 * bei implementing the getSourceClass() method, this implementation just forwards to the
	 * detailed method, and sets the last parameter to true.
	 * 
	 * The source class can be specified through the ConversionMapping annotation
	 * 
	 * @param originalModelElement the model element handed over by the model converter to the
	 *        current converter class
	 * @param previousResultingModelElement 
	 * @return true if for the given parameter the current model element converter is responsible
	 */
	public boolean isResponsibleFor(Object originalModelElement, ModelElementI previousResultingModelElement) {
		return isResponsibleFor(originalModelElement, previousResultingModelElement, true);
	}

	/**
	 * This method either examines the source class of your converter class, or checks whether
	 * the given original model element is an instance of the source class of the converter.
	 * Which way is chosen, is specified by the parameter checkSourceClassToBeIdentical.
	 * Please note that the source class attribute of a converter class needs to be set
	 * bei implementing the getSourceClass() method.
	 * 
	 * The source class can be specified through the ConversionMapping annotation
	 * 
	 * @param originalModelElement the model element handed over by the model converter to the
	 *        current converter class
	 * @param checkSourceClassToBeIdentical if true => check whether the source class and
	 *        the class of the original model element are identical - else check whether the
	 *        source class is a super class of the class of the original model element  
	 * @return true if for the given parameter the current model element converter is responsible
	 */
	public boolean isResponsibleFor(Object originalModelElement, ModelElementI previousResultingModelElement, final boolean checkSourceClassToBeIdentical) {
		boolean result = false;

		if(originalModelElement == null) {
			throw new NullPointerException("parameter 'originalModelElement' must not be null");
		}

		Class<?> sourceClass = null;

		// A ConversionMapping source takes precedence over the generic type argument.
		final ConversionMapping mapping = this.getClass().getAnnotation(ConversionMapping.class);
		if(mapping != null) {
			sourceClass = mapping.source();
		} else {
			sourceClass = getSourceClass();
		}
		if(sourceClass != null) {
			// getClass() always returns a concrete class, so an identity check never matches an
			// interface. The next branch therefore falls back to an instance check for interfaces,
			// even when identity was requested.
			if(checkSourceClassToBeIdentical?sourceClass == originalModelElement.getClass():sourceClass.isInstance(originalModelElement)) {
				// if the method parameter is an instance of the SOURCE class
				// then the current model element converter is responsible for
				// the given original model element
				result = true;
				sourceClass = getSourceClass();
			} else if(sourceClass.isInterface() && sourceClass.isInstance(originalModelElement)) {
				// an interface as source class is always checked by instance
				result = true;
				sourceClass = getSourceClass();
			}

		}
		return result;
	}


	/**
	 * This method checks whether another given model element converter overrides an existing model
	 * element converter, in fact, the one being hidden is returned, in case an override is detected.
	 * 
	 * @param otherElementConverter element converter to be checked against this model element converter
	 * @return the model element converter to be hidden, e.g. not handled through the regular algorithm
	 */
	protected AbstractModelElementConverter<?, ?> getHiddenModelElementConverter(AbstractModelElementConverter<?, ?> otherElementConverter) {
		AbstractModelElementConverter<?, ?> result = null;

		// Converters are compared only when they share the same target class. The one with the
		// more general source class is returned as hidden. Example: if this source is a subclass
		// of the other's source, the other converter is returned. Equal or unrelated source
		// classes give null.
		if(otherElementConverter.getTargetClass() == this.getTargetClass()) {
			if(this.getSourceClass() != otherElementConverter.getSourceClass()) {

				if(otherElementConverter.getSourceClass().isAssignableFrom(this.getSourceClass())) {
					result = otherElementConverter;
				} else if(this.getSourceClass().isAssignableFrom(otherElementConverter.getSourceClass())) {
					result = this;
				}
			}

		}


		return result;
	}

	protected final T create(Object originalModelElement) {
		return create(originalModelElement, null);
	}

	/**
	 * Converts the given original model element into the given result model element
	 * 
	 * @param originalModelElement
	 * @param result
	 */
	protected final void convert(Object originalModelElement, ModelElementI result) {
		convert(originalModelElement, result, null);
	}

	/**
	 * Converts the given original model element into the given result model element
	 * 
	 * @param originalModelElement the model element which was handed over by the model converter
	 * @param existingResult the resulting model element, which shall be enriched using the semantics of the original model element
	 * @param previousResultingModelElement optional element which is needed in case the creation of the resulting model element
	 *        is context dependent
	 */
	@SuppressWarnings("unchecked")
	protected final void convert(Object originalModelElement, ModelElementI existingResult, ModelElementI previousResultingModelElement) {
		if(originalModelElement == null) {
			throw new NullPointerException("parmeter 'originalModelElement' must not be null");
		}

		if(existingResult == null) {
			throw new NullPointerException("parmeter 'result' must not be null");
		}

		try {
			// The key includes the contextual element and the converter class. The same original
			// converted by the same converter in two contexts is therefore converted once per
			// context.
			OriginalModelElementKey key = null;
			// check whether the given original model element has already been subject of a conversion
			// using the same converter within the current session
			key = new OriginalModelElementKey(originalModelElement, previousResultingModelElement, this.getClass());

			if(!getConversionCache().containsKey(key)) {
				// The result is cached before onConvert runs, so a nested convert call for the
				// same key returns at once instead of recursing. If onConvert or the validation
				// throws, the key stays cached and a later call does not convert again.
				getConversionCache().put(key, existingResult);
				onConvert((S)originalModelElement, (T)existingResult);
				validateResultingModelElement((T)existingResult);
			}

		} catch(ClassCastException ex) {
			// The casts to S and T are unchecked under erasure. A mismatch therefore surfaces as a
			// ClassCastException from inside onConvert or the validation, and any
			// ClassCastException thrown there gets this message too.
			throw new ModelConverterException("class cast exception occured during model element conversion process, did you implement onCreateModelElement() in your model element converter class and let it return an appropriate type?",
					ex);
		}
	}

	/**
	 * Checks whether the current model element converter is responsible for the
	 * given original model element and if so, then the resulting model element
	 * is taken from the creation cache or created.
	 * 
	 * @param originalModelElement
	 * @param previousResultingModelElement optional element which is needed in case the creation of the resulting model element
	 *        is context dependent
	 * 
	 * @return the generated model element or null in case the current converter is the wrong one for
	 * the given original model element
	 */
	@SuppressWarnings("unchecked")
	public final T create(Object originalModelElement, ModelElementI previousResultingModelElement) {
		T result = null;

		// Ignored elements yield null, the same as an element this converter is not responsible
		// for. Callers must handle null.
		if(modelConverter.isIgnored(originalModelElement)) {
			// the current original model element shall be ignored by the conversion
			// process, so we do not need to examine it any further
		} else if(this.isResponsibleFor(originalModelElement, previousResultingModelElement)) {

			// get/create the model element
			result = (T) getCreatedModelElement(originalModelElement, previousResultingModelElement);
			// Creation runs only on a cache miss for this original, context and converter.
			if(result == null) {
				result = doCreation((S)originalModelElement, previousResultingModelElement);
			}
		}

		return result;
	}

	/**
	 * @return the S class as defined by the generic specification of this model element converter
	 */
	public final Class<?> getSourceClass() {
		Class<?> result = null;

		// first we check if there is a ConverterMapping annotation
		final ConversionMapping mapping = this.getClass().getAnnotation(ConversionMapping.class);
		result = (mapping == null) ? null : mapping.source();

		if(result == null) {

			// second we are trying to find out the generic parameter class of an implementing class
			// and we are converting a generic parameter to a class (assuming the generic parameters
			// are already real classes)
			result = (Class<?>)getTypeArgumentOfParameterizedSupertype(2, 0, this.getClass());
		}

		return result;
	}

	/**
	 * @param numberOfActualTypeArguments the number of type arguments of the interested supertype
	 * @param indexOfActualTypeArgument the argument index which makes the supertype interesting
	 * @param clazz the class of which we want to know the interested supertype
	 * 
	 * @return the argument of the given supertype of the given class which is in the given argument position
	 */
	@SuppressWarnings("rawtypes")
	private Type getTypeArgumentOfParameterizedSupertype(int numberOfActualTypeArguments, int indexOfActualTypeArgument, Class<?> clazz) {
		Type result = null;
		// The search always starts from the runtime class of this converter.
		Type genericSuperclass = this.getClass().getGenericSuperclass();
		while(genericSuperclass != null) {
			if (genericSuperclass instanceof ParameterizedType) {
				final ParameterizedType parameterizedSuperclass = (ParameterizedType)genericSuperclass;
				// Only the number of type arguments is compared. The first superclass up the chain
				// with that count is used, even if it is not the intended generic base class.
				if (parameterizedSuperclass.getActualTypeArguments().length == numberOfActualTypeArguments) { // the superclass has the expected number of type arguments
					Type actualTypeArgument = parameterizedSuperclass.getActualTypeArguments()[indexOfActualTypeArgument];
					// If a subclass is still generic, the first bound of the variable is used. A
					// parameterized bound is reduced to its raw class. Example: <X extends
					// List<String>> resolves to List.
					if(actualTypeArgument instanceof TypeVariable) {
						// If the argument is just a type variable, we need to find out the actual class
						// the variable stands for: we can use the type variable's bounds to do this:
						Type bounds0Type = ((TypeVariable)actualTypeArgument).getBounds()[0];
						if(bounds0Type instanceof ParameterizedType) {
							ParameterizedType parameterizedType = (ParameterizedType)bounds0Type;
							result = parameterizedType.getRawType();
						} else {
							result = bounds0Type;
						}
						break;
					} else if(actualTypeArgument instanceof Class) {
						result = actualTypeArgument;
						break;
					}
				} else { // try again, with the next super class
					// The argument count did not match, so the search moves on to the generic
					// superclass of this raw class.
					Type rawType = parameterizedSuperclass.getRawType();
					if(rawType instanceof Class) {
						Class<?> rawClass = (Class<?>)rawType;
						genericSuperclass = rawClass.getGenericSuperclass();
						continue;
					}
				}

			}
			// A superclass that is not parameterized is passed: for Foo extends Bar, where Bar
			// extends AbstractM2MModelElementConverter<A, B>, the search goes on with Bar's superclass.
			genericSuperclass = (genericSuperclass instanceof Class) ? ((Class<?>)genericSuperclass).getGenericSuperclass() : null;
		}
		return result;
	}


	/**
	 * @return the T class as defined by the generic specification of this model element converter
	 */
	@SuppressWarnings("unchecked")
	public final Class<? extends ModelElementI> getTargetClass() {
		Class<? extends ModelElementI> result = null;
		// first we check if there is a ConverterMapping annotation
		final ConversionMapping mapping = this.getClass().getAnnotation(ConversionMapping.class);
		result = (mapping == null) ? null : mapping.target();

		if(result == null) {
			// first we are trying to find out the generic parameter class of an implementing class
			// and we are converting a generic parameter to a class (assuming the generic parameters
			// are already real classes)
			Class<? extends ModelElementI> targetClass = (Class<? extends ModelElementI>)getTypeArgumentOfParameterizedSupertype(1, 0, this.getClass());

			if(targetClass == null) {
				// assuming there are two generic parameters separate mapping and the target class is type index 1
				targetClass = (Class<? extends ModelElementI>)getTypeArgumentOfParameterizedSupertype(2, 1, this.getClass());
			}
			
			return targetClass;

		}

		return result;
	}


	/**
	 * @param resultClass
	 * @param originalModelElement
	 * @param converterClassArr
	 * 
	 * @return null in case the specified original model element has not been handled by (at least one of) the specified model element converters 
	 */
	protected final <M extends ModelElementI> M convertWithOtherConverter(Class<M> resultClass, Object originalModelElement, Class<?> ... converterClassArr) {
		if(originalModelElement == null) throw new NullPointerException("parameter 'originalModelElement' must not be null");

		return convertWithOtherConverter(resultClass, originalModelElement, null, converterClassArr);
	}

	/**
	 * @param resultClass
	 * @param originalModelElement
	 * @param existingResultingModelElement an existing resulting model element
	 * @param converterClassArr
	 * 
	 * @return null in case the specified original model element has not been handled by (at least one of) the specified model element converters 
	 */
	protected final <M extends ModelElementI> M convertWithOtherConverter(Class<M> resultClass, Object originalModelElement, ModelElementI existingResultingModelElement, Class<?> ... converterClassArr) {
		if(originalModelElement == null) throw new NullPointerException("parameter 'originalModelElement' must not be null");

		Collection<M> result = convertWithOtherConverters(resultClass, originalModelElement, existingResultingModelElement, converterClassArr);

		// Several converters may answer for one original, but this method needs at most one
		// result. Zero results give null and two or more throw.
		if(result == null) {
			return null;
		} else if(result.size() == 0) {
			return null;
		} else if(result.size() == 1) {
			return result.iterator().next();
		} 

		throw new ModelConverterException("found more than one conversion result for result class " + resultClass + " and original model element " + originalModelElement + " (class=" + originalModelElement.getClass() + "), result:" + result);

	}


	/**
	 * @param resultClass
	 * @param originalModelElement
	 * @param converterClassArr may be null, in which case all model element converters are enabled, otherwise only the given converters
	 * @return collection of the resulting model elements, may be empty in case none of the converters was responsible
	 */
	protected final <M extends ModelElementI> Collection<M> convertWithOtherConverters(Class<M> resultClass, Object originalModelElement, Class<?> ... converterClassArr) {
		if(originalModelElement == null) throw new NullPointerException("parameter 'originalModelElement' must not be null");

		return convertWithOtherConverters(resultClass, originalModelElement, null, converterClassArr);
	}

	/**
	 * @param resultClass
	 * @param originalModelElement
	 * @param existingResultingModelElement an existing resulting model element
	 * @param converterClassArr may be null, in which case all model element converters are enabled, otherwise only the given converters
	 * @return collection of the resulting model elements, may be empty in case none of the converters was responsible
	 */
	protected final <M extends ModelElementI> Collection<M> convertWithOtherConverters(Class<M> resultClass, Object originalModelElement, ModelElementI existingResultingModelElement, Class<?> ... converterClassArr) {
		// A LinkedHashSet keeps the order of the converters and drops results that are equal by
		// equals().
		Collection<M> result = new LinkedHashSet<M>();

		StringBuilder sb = new StringBuilder();
		List<Class<?>> converterList = null;

		if(converterClassArr != null) {
			converterList = Arrays.asList(converterClassArr);
		}

		for(AbstractModelElementConverter<? extends Object, ? extends ModelElementI> modelElementConverter :
			getModelConverter().getModelElementConverters(originalModelElement, resultClass, existingResultingModelElement, converterClassArr)) {
			if(sb.length() > 0) {
				sb.append("|");
			}

			// A null or empty converter list admits every converter that the model converter
			// returns.
			if(converterList != null && converterList.size() != 0 && !converterExtendsConverterInList(modelElementConverter, converterList)) {
				continue;
			}

			// The creation cache is checked per candidate converter, so an element that was
			// already created is reused and not converted or queued again.
			ModelElementI alreadyCreatedModelElement = modelConverter.getConvertedModelElementFromCreationCache(originalModelElement, existingResultingModelElement, modelElementConverter);

			if(alreadyCreatedModelElement == null) {

				ModelElementI modelElement = modelElementConverter.create(originalModelElement, existingResultingModelElement);

				if(modelElement != null) {

					if(resultClass.isAssignableFrom(modelElement.getClass())) {
						// A converter that works in one go is converted right away. Otherwise the
						// model converter is left to convert the element in a later pass.
						if(modelElementConverter.isCreateAndConvertInOneGoForIndirectConversion()) {
							sb.append(modelElementConverter.getClass());

							// this converter directly converts (the remaining parts) whilst creating a
							// target element and has no separation in creation and then conversion
							// so we need to do the conversion right away
							modelElementConverter.convert(originalModelElement, modelElement, existingResultingModelElement);
						} else {
							// we need to add an entry to the delayed conversion lookup table
							OriginalModelElementKey key = new OriginalModelElementKey(originalModelElement, existingResultingModelElement, modelElementConverter.getClass());
							getModelConverter().addToDelayedConversion(key, modelElementConverter);
						}


						// Elements of other classes were still created and cached by create(), but
						// they are neither converted nor queued.
						result.add(resultClass.cast(modelElement));
					}
				}

			} else {
				// A cached element is not checked against resultClass first. Class.cast throws a
				// ClassCastException if it is of another type.
				result.add(resultClass.cast(alreadyCreatedModelElement));
			}
		}
		return result;
	}

	/**
	 * Checks whether one of the converter classes in the provided list is the class of
	 * the provided converter or a subclass of it.
	 * 
	 * @param converter to be checked
	 * @param listOfConverterClasses containing all converter classes which need to be taken into account
	 * @return true if a matching converter class is found in the list
	 */
	private boolean converterExtendsConverterInList(AbstractModelElementConverter<? extends Object, ? extends ModelElementI> converter, List<Class<?>> listOfConverterClasses) {
		boolean result = false;

		if(listOfConverterClasses != null) {

			for(Class<?> aConverterClass : listOfConverterClasses) {
				// The direction is deliberate: a converter passes if a listed class is its own
				// class or a subclass of it. Example: listing SubConv admits a converter of its
				// superclass BaseConv, but not a subclass of SubConv.
				if(converter.getClass().isAssignableFrom(aConverterClass)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Creates the resulting model element for the given original model element
	 * 
	 * @param originalModelElement
	 * @param previousResultingModelElement optional element which is needed in case the creation of the resulting model element
	 *        is context dependent
	 * @return the resulting model element
	 */
	private final T doCreation(S originalModelElement, ModelElementI previousResultingModelElement) {
		return getOrCreateModelElement(originalModelElement, previousResultingModelElement);
	}


	/**
	 * Calls the onConvert() method in order to do the actual conversion of the given original model element.
	 * In this method you enrich the given result model element instance with the content of the
	 * given original model element.
	 * 
	 * @param originalModelElement the original model element
	 * @param resultingModelElement the resulting model element
	 */
	protected abstract void onConvert(S originalModelElement, T resultingModelElement);


	/**
	 * Either creates the result model element or gets a cached version of it. The result model element
	 * get cached according to its creator model element converter, the given original model element
	 * and the given previous resulting model element.
	 * 
	 * @param originalModelElement the model element which shall be represented by the resulted model element
	 * @param previousResultingModelElement optional element which is needed in case the creation of the resulting model element
	 *        is context dependent
	 * @return a (new) instance of a resulting model element or a cached one
	 */
	@SuppressWarnings("unchecked")
	protected final T getOrCreateModelElement(S originalModelElement, ModelElementI previousResultingModelElement) {

		if(originalModelElement == null) {
			throw new NullPointerException("parameter originalModelElement must not be null");
		}

		T result = null;
		OriginalModelElementKey key = null;
		OriginalModelElementKey keyWithoutContextualElement = null;

		boolean resultIsFromCache = false;

		// The contextual key identifies the cached result. The context-free key is used for the
		// circular-call lock and for the context consistency checks.
		key = new OriginalModelElementKey(originalModelElement, previousResultingModelElement, this.getClass());
		keyWithoutContextualElement = new OriginalModelElementKey(originalModelElement, this.getClass());
		//
		// check whether an object representing the given original model element
		// has already been created (using the current converter) within the current session
		//
		result = (T)getCreationCache().get(key);

		// A cached result skips validation, creation, post-processing and conversion details.
		if(result == null) {

			// circular call detection
			if(getConverterLocks().contains(keyWithoutContextualElement)) {
				throw new ModelConverterException("Circular call to getOrCreateModelElement() detected. You need to check and modify your converter logic to fix this. Original model element:" + originalModelElement);
			} else {
				getConverterLocks().add(keyWithoutContextualElement);

				try {
					// validate the given original model element
					validateOriginalModelElement(originalModelElement);

					// createModelElement never returns null; it throws instead.
					result = createModelElement(originalModelElement, previousResultingModelElement);

					// perform the post processing of the conversion result
					postProcessElements(originalModelElement, result);

				} finally {
					// ensure that the circular call detection is deactivated again
					getConverterLocks().remove(keyWithoutContextualElement);
				}
			}

		} else {
			resultIsFromCache = true;
		}

		// A result that is the original itself is never cached and gets no conversion details.
		// Each call creates it again.
		if(result == null || result == originalModelElement) {
			// either the converter can't convert the given original model element or
			// the given original model element is part of the resulting metamodel
		} else {

			// A converter may create results for one original either only without context or only
			// with non-null contexts, never both. The next two checks enforce this rule in both
			// orders of calls.
			if(previousResultingModelElement != null) {
				if(getCreationCache().containsKey(keyWithoutContextualElement)) {
					throw new ModelConverterException("For the given original model element '" + originalModelElement + "' the converter '" + this + "' created a result for the given contextual element '" + previousResultingModelElement + "', but the same converter already had created a result for the contextual element being null");
				}
			}

			if(previousResultingModelElement == null) {
				if(getContextualConverterLookupTable().contains(keyWithoutContextualElement)) {
					throw new ModelConverterException("For the given original model element '" + originalModelElement + "' the converter '" + this + "' created a result for contextual element being null, but the same converter already had created a result for the contextual element being not-null");
				}
			}

			// For a cached result the key is already present, so the cache and the lookup table
			// are written only once per key.
			if(!getCreationCache().containsKey(key)) {
				getCreationCache().put(key, result);
				if(previousResultingModelElement != null) {
					getContextualConverterLookupTable().add(keyWithoutContextualElement);
				}
			}

			// Conversion details are set only on newly created elements, never on ones taken from
			// the cache.
			if(!resultIsFromCache) {
				setConversionDetails(result);
			}
		}

		return result;

	}

	/**
	 * This method calls onValidateOriginalModelElement() in order to validate the given
	 * original model element. 
	 * 
	 * @param originalModelElement the element to be validated
	 */
	private final void validateOriginalModelElement(S originalModelElement) {
		onValidateOriginalModelElement(originalModelElement);
	}

	/**
	 * Overwriting this method allows you to validate the given original model element.
	 * You can throw an IllegalArgumentException in case you don't expect the given
	 * original model element to be valid or example you don't get the information needed
	 * in order to perform the model transformation.
	 * 
	 * @param originalModelElement the element to be validated
	 */
	protected void onValidateOriginalModelElement(S originalModelElement) {
		//-- do nothing, needs to be implemented by sub-classes
	}

	/**
	 * This method calls onValidateResultingModelElement() in order to validate the given
	 * resulting model element instance after it has been created and converted by an
	 * appropriate model element collector. 
	 * 
	 * @param resultingModelElement the element to be validated
	 */
	private final void validateResultingModelElement(T resultingModelElement) {
		onValidateResultingModelElement(resultingModelElement);
	}

	/**
	 * Overwriting this method allows you to validate the given resulting model
	 * element. You can throw an IllegalArgumentException in case you don't expect
	 * the given resulting model element to be valid or example you don't get the
	 * information needed in order to perform the model transformation.
	 * 
	 * @param resultingModelElement the element to be validated
	 */
	protected void onValidateResultingModelElement(T resultingModelElement) {
		//-- do nothing, needs to be implemented by sub-classes
	}

	/**
	 * Things which need to be done after a model element has been created.
	 * 
	 * @param sourceElement
	 *            the original model element which is to be converted
	 * @param targetElement
	 *            the converted model element which was created from the original model element
	 * 
	 */
	protected void postProcessElements(S sourceElement, T targetElement){ 

		// default behavior is to set the originating element for ModelElementTraceabilityI elements
		if( sourceElement != null
				&& targetElement != null
				&& (sourceElement != targetElement)){

			if (targetElement instanceof ModelElementTraceabilityI) {
				ModelElementTraceabilityI traceableElement = (ModelElementTraceabilityI) targetElement;

				Object originatingElement = null;
				if (sourceElement instanceof ModelElementTraceabilityI) {
					// A traceable source is referenced directly. Other sources are wrapped in a
					// ModelElementWrapper.
					originatingElement = sourceElement;
				} else if(traceableElement.getOriginatingElement() != null && traceableElement.getOriginatingElement() instanceof ModelElementWrapper) {
					ModelElementWrapper wrappedOriginatingElement = (ModelElementWrapper)traceableElement.getOriginatingElement();
					// If the existing wrapper already holds this very source (an identity check),
					// the originating element is left unchanged and not replaced by a new wrapper.
					if(wrappedOriginatingElement.getWrappedElement() == sourceElement) {
						originatingElement = null;
					} else {
						originatingElement = new ModelElementWrapper(sourceElement);
					}
				} else {
					originatingElement = new ModelElementWrapper(sourceElement);
				}

				if(originatingElement != null) {
					traceableElement.setOriginatingElement(originatingElement);
				}
			}
		}
	}

	protected void setConversionDetails(ModelElementI modelElement) {
		// The record names the classes of the model converter and of this element converter,
		// together with the model converter's options.
		modelElement.setConversionDetails(
				new ConversionDetails(this.getModelConverter().getClass().getName(),
						this.getClass().getName(),
						this.getModelConverter().getOptions() ));
	}

	protected Set<Class<?>> getExcludedModelElementConverters() {
		// as a default no model element converter is excluded from then process
		return new LinkedHashSet<>();
	}

	/**
	 * Creates the resulting model element instance.
	 * 
	 * @param originalModelElement the model element which shall be represented by the resulted model element
	 * @param previousResultingModelElement optional element which is needed in case the creation of the resulting model element
	 *        is context dependent
	 */
	private final T createModelElement(S originalModelElement, ModelElementI previousResultingModelElement) {
		T result = null;

		// This check runs inside the locked section of getOrCreateModelElement. Throwing here
		// still releases the lock.
		if(this.previousResultingElementRequired && previousResultingModelElement == null) {
			throw new ModelConverterException("The model element converter '" + 
					this + "' requires an instance of a previous resulting model element in order to be able to create a new model element. Instead, it was called with a null value. The original model element was '" +
					originalModelElement + "'");
		}

		// let the current model element collector perform the behavior to
		// create a result model element
		result = onCreateModelElement(originalModelElement, previousResultingModelElement);
		// and check whether the result model element is not null
		if(result == null) {
			throw new ModelConverterException("onCreateModelElement() has returned null instead of an object" + ", original model element:" + originalModelElement + ", previoiusResultingModelElement:" + previousResultingModelElement);
		}

		return result;
	}


	/**
	 * Creates a new result model element which represents the given original model element
	 * 
	 * @param originalModelElement the model element which shall be represented by the resulted model element
	 * @param previousResultingModelElement optional element which is needed in case the creation of the resulting model element
	 *        is context dependent
	 * 
	 * @return a new instance of the result model element which is a representation for the given original model element
	 */
	protected abstract T onCreateModelElement(S originalModelElement, ModelElementI previousResultingModelElement);

	/**
	 * @return the cache of the original model elements that were previously used for conversion
	 */
	protected ConverterCache<OriginalModelElementKey, ModelElementI> getConversionCache() {
		return modelConverter.getConversionCache();
	}

	/**
	 * @return the cache of the original model elements that were previously used for creation
	 */
	protected ConverterCache<OriginalModelElementKey, ModelElementI> getCreationCache() {
		return modelConverter.getCreationCache();
	}

	/**
	 * This is a lookup table which contains those original model element / model element converter combinations
	 * whose resulting model element is currently being created. It is used to detect circular calls.
	 * 
	 * @return the convert locks
	 */
	protected Set<OriginalModelElementKey> getConverterLocks() {
		return modelConverter.getConverterLocks();
	}

	/**
	 * This is a lookup table which contains those original model element / model element converter combinations
	 * where a model element converter was able to create a model element out of an original model element
	 * within the context being "non-null".
	 * It is used for book keeping in order to prevent one and the same converter to be able to create
	 * a model element of an original model element within no context AND also within some particular context.
	 * 
	 * @return the contextual converter lookup table
	 */
	protected Set<OriginalModelElementKey> getContextualConverterLookupTable() {
		return modelConverter.getContextualConverterLookupTable();
	}

	/**
	 * Adds the given model element to the current model
	 * 
	 * @param modelElement the element to be added to the current model
	 */
	protected void addModelElement(ModelElementI modelElement) {
		getModelConverter().addModelElement(modelElement, null);
	}

	/**
	 * Adds the given model element to the current model
	 * 
	 * @param modelElement the element to be added to the current model
	 * @param namespace the namespace in which the element shall be put
	 */
	protected void addModelElement(ModelElementI modelElement, String namespace) {
		getModelConverter().addModelElement(modelElement, namespace);
	}

	/**
	 * @return the current model element being generated
	 */
	protected Model getModel() {
		return getModelConverter().getModel();
	}
 
	/**
	 * @return true if the resulting model element requires the previous resulting model element in order to be created
	 */
	protected boolean isPreviousResultingElementRequired() {
		return previousResultingElementRequired;
	}

	/**
	 * @return true means the converter is only used for indirect conversion
	 */
	public boolean isIndirectConversionOnly() {
		return indirectConversionOnly; 
	}

	/**
	 * In case this is true, the creation and conversion also uses the indirectConversionOnly
	 * behavior, e.g. creation and conversion is happening in one go.
	 * For a few converters, this conversion happens in two steps: first, all elements are
	 * created, then, all elements will be converted. This approach is used in processors, in order
	 * to be able to detect relations between all converted (generated) elements. This is, however,
	 * not necessarily required for all processors.
	 * 
	 * @return true if creation and conversion happen in one go
	 */
	public boolean isCreateAndConvertInOneGo() {
		return createAndConvertInOneGo;
	}

	/**
	 * In case you encounter an error during model element conversion, call this method in order
	 * to make sure the error is registered by the model converter.
	 * Since error registration happens centralized in the model converter implementation,
	 * it makes sense to call this method to benefit from this feature.
	 * 
	 * @param message is the information on the error
	 */
	protected void addError(String message) {
		getModelConverter().addError(message);
	}

	/**
	 * In case you encounter an error during model element conversion, call this method in order
	 * to make sure the error is registered by the model converter.
	 * Since error registration happens centralized in the model converter implementation,
	 * it makes sense to call this method to benefit from this feature.
	 * 
	 * @param message is the information on the error
	 * @param th is a throwable instance related to the error
	 */
	protected void addError(String message, Throwable th) {
		getModelConverter().addError(message, th);
	}

	/**
	 * In case you encounter a warning during model element conversion, call this method in order
	 * to make sure the warning is registered by the model converter.
	 * 
	 * @param message is the information on the warning
	 */
	protected void addWarning(String message) {
		getModelConverter().addWarning(message);
	}

	protected void addWarning(String message, Throwable th) {
		getModelConverter().addWarning(message, th);
	}

	protected void addInfo(String message) {
		getModelConverter().addInfo(message);
	}

	/**
	 * @return the modelElementConverterBehavior
	 */
	public ModelElementConverterBehavior getModelElementConverterBehavior() {
		return modelElementConverterBehavior;
	}

	/**
	 * Evaluates all relevant attributes of non-null model element converter behaviors.
	 * 
	 * @return true means create and convert are done in one go for indirect conversion
	 */
	public boolean isCreateAndConvertInOneGoForIndirectConversion() {
		// && binds tighter than ||. With a behavior object, createAndConvertInOneGo decides;
		// without one, indirectConversionOnly decides. Example: flags (false, true, false) give
		// true.
		if(modelElementConverterBehavior != null && isCreateAndConvertInOneGo() 
			|| modelElementConverterBehavior == null && isIndirectConversionOnly()) {
			return true;
		}
		return false;
	}
}
