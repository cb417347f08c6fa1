/*
 * Supplies the abstract converter with the element converters that a test puts into a list, treats
 * as ignored any original that a test adds to a set, and records each phase notification for later
 * checks. The nested Item, SubItem, Result and Note types are the originals and results the tests
 * use. ItemConverter and NoteConverter expose replaceable hooks for creation and conversion, so a
 * test can inject assertions or messages into a running conversion. Their annotated subclasses
 * change only the declared mapping, and StringConverter takes plain strings as originals.
 */
package com.gs.gapp.metamodel.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import com.gs.gapp.metamodel.basic.ModelElement;
import com.gs.gapp.metamodel.basic.ModelElementI;
import com.gs.gapp.metamodel.basic.ModelElementTraceabilityI;
import com.gs.gapp.metamodel.basic.options.OptionDefinition;

/**
 * A model converter over the element converters that a test hands in, with the element types
 * and element converters of the tests.
 */
class TestModelConverter extends AbstractConverter {

	/**
	 * The same list is returned each time, so converters a test adds after construction are seen
	 * when convert runs.
	 */
	final List<AbstractModelElementConverter<?, ?>> converters = new ArrayList<>();
	final Set<Object> ignored = new HashSet<>();
	final List<ModelConversionPhase> phases = new ArrayList<>();

	TestModelConverter(Collection<OptionDefinition.OptionValue> options) {
		super(options);
	}

	@Override
	protected Collection<AbstractModelElementConverter<?, ?>> onGetModelElementConverters() {
		return converters;
	}

	@Override
	protected void onModelConversionPhase(ModelConversionPhase phase) {
		// Stores the converter's current phase rather than the argument; the run test expects this
		// to give each phase once, in order.
		phases.add(getModelConversionPhase());
	}

	@Override
	protected boolean isIgnored(Object originalModelElement) {
		// The lookup relies on the originals' equals and hashCode.
		return ignored.contains(originalModelElement);
	}

	static class Item extends ModelElement {
		Item(String name) {
			super(name);
		}
	}

	static class SubItem extends Item {
		SubItem(String name) {
			super(name);
		}
	}

	static class Result extends ModelElement {
		Result(String name) {
			super(name);
		}
	}

	static class Note extends ModelElement {
		Note(String name) {
			super(name);
		}
	}

	/**
	 * Creates a result for an item; a test may replace its creation, add to its conversion and exclude converters.
	 */
	static class ItemConverter extends AbstractM2MModelElementConverter<Item, Result> {
		/**
		 * The default names the Result after the item and does not use the previous resulting
		 * element.
		 */
		BiFunction<Item, ModelElementI, Result> creator = (item, previous) -> new Result(item.getName());
		BiConsumer<Item, Result> conversion = (item, result) -> {};
		final Set<Class<?>> excluded = new HashSet<>();

		ItemConverter(AbstractConverter modelConverter, ModelElementConverterBehavior behavior) {
			super(modelConverter, behavior);
		}

		@Override
		protected Result onCreateModelElement(Item item, ModelElementI previousResultingModelElement) {
			return creator.apply(item, previousResultingModelElement);
		}

		@Override
		protected void onConvert(Item item, Result result) {
			// The base conversion runs before the test's hook, so the hook sees the result after
			// that conversion.
			super.onConvert(item, result);
			conversion.accept(item, result);
		}

		@Override
		protected Set<Class<?>> getExcludedModelElementConverters() {
			// Returns the live set, so classes that a test adds after construction take effect.
			return excluded;
		}
	}

	/**
	 * Its source is an interface, so it is responsible for every model element.
	 */
	@ConversionMapping(source = ModelElementTraceabilityI.class, target = Result.class)
	static class GeneralConverter extends ItemConverter {
		/**
		 * Fixes the default behavior; apart from that, only the mapping annotation sets it apart
		 * from ItemConverter.
		 */
		GeneralConverter(AbstractConverter modelConverter) {
			super(modelConverter, ModelElementConverterBehavior.DEFAULT);
		}
	}

	static class NoteConverter extends AbstractM2MModelElementConverter<Item, Note> {
		BiConsumer<Item, Note> conversion = (item, note) -> {};

		NoteConverter(AbstractConverter modelConverter, ModelElementConverterBehavior behavior) {
			super(modelConverter, behavior);
		}

		@Override
		protected Note onCreateModelElement(Item item, ModelElementI previousResultingModelElement) {
			return new Note(item.getName());
		}

		@Override
		protected void onConvert(Item item, Note note) {
			super.onConvert(item, note);
			conversion.accept(item, note);
		}
	}

	/**
	 * Declares the same Item-to-Note mapping that NoteConverter's type parameters give; the run
	 * test excludes it through ItemConverter.
	 */
	@ConversionMapping(source = Item.class, target = Note.class)
	static class LateNoteConverter extends NoteConverter {
		LateNoteConverter(AbstractConverter modelConverter, ModelElementConverterBehavior behavior) {
			super(modelConverter, behavior);
		}
	}

	/**
	 * Its originals are strings, which are not traceable.
	 */
	static class StringConverter extends AbstractModelElementConverter<String, Result> {
		StringConverter(AbstractConverter modelConverter) {
			super(modelConverter);
		}

		@Override
		protected Result onCreateModelElement(String original, ModelElementI previousResultingModelElement) {
			// The string itself becomes the Result's name.
			return new Result(original);
		}

		@Override
		protected void onConvert(String original, Result result) {
		}
	}
}
