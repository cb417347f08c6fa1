package com.gs.gapp.metamodel.converter;

import java.util.HashMap;

/**
 * A cache of a model converter, such as its conversion and its creation cache.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the cached values
 */
public class ConverterCache<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
