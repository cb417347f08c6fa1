package com.gs.gapp.metamodel.converter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.gs.gapp.metamodel.basic.ModelElementI;

/**
 * Names the source and the target class of a model element converter. It takes precedence
 * over the generic type arguments of the converter class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConversionMapping {

	/**
	 * @return the class of the original model elements
	 */
	Class<?> source();

	/**
	 * @return the class of the resulting model elements
	 */
	Class<? extends ModelElementI> target();
}
