package com.gs.gapp.metamodel.basic;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The model being generated: the resulting model elements, each under its namespace.
 */
public class Model {

	private final Map<String, Collection<ModelElementI>> elements = new LinkedHashMap<>();

	/**
	 * @param modelElement the element to be added
	 * @param namespace the namespace of the element, null for none
	 */
	public void addModelElement(ModelElementI modelElement, String namespace) {
		elements.computeIfAbsent(namespace, key -> new LinkedHashSet<>()).add(modelElement);
	}

	/**
	 * @param namespace the namespace, null for none
	 * @return the elements added under the given namespace, in the order they were added
	 */
	public Collection<ModelElementI> getElements(String namespace) {
		return elements.getOrDefault(namespace, Collections.emptySet());
	}
}
