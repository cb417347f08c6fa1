/*
 * Tests the element converters of the test model converter, both called directly and inside a
 * whole model conversion. The areas covered are caching and tracing in create, its context rules
 * and failure cases, what the M2M conversion copies, responsibility checks and conversion through
 * other converters. JUnit creates a new instance for each test, so every test starts with a fresh
 * model converter and item converter. Tests steer what create and convert do by replacing the item
 * converter's creator or conversion lambdas.
 */
package com.gs.gapp.metamodel.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import org.jenerateit.modelconverter.ModelConverterException;
import org.junit.jupiter.api.Test;

import com.gs.gapp.metamodel.basic.ModelElementWrapper;
import com.gs.gapp.metamodel.basic.Module;
import com.gs.gapp.metamodel.basic.options.ConverterOptions;
import com.gs.gapp.metamodel.basic.options.OptionDefinition;
import com.gs.gapp.metamodel.converter.TestModelConverter.GeneralConverter;
import com.gs.gapp.metamodel.converter.TestModelConverter.Item;
import com.gs.gapp.metamodel.converter.TestModelConverter.ItemConverter;
import com.gs.gapp.metamodel.converter.TestModelConverter.LateNoteConverter;
import com.gs.gapp.metamodel.converter.TestModelConverter.Note;
import com.gs.gapp.metamodel.converter.TestModelConverter.NoteConverter;
import com.gs.gapp.metamodel.converter.TestModelConverter.Result;
import com.gs.gapp.metamodel.converter.TestModelConverter.StringConverter;
import com.gs.gapp.metamodel.converter.TestModelConverter.SubItem;

class ElementConverterTest {

	/**
	 * ConverterOptions splits this value on commas and the blanks around them, so modules a and c
	 * are to be generated and b is not.
	 */
	private final List<OptionDefinition.OptionValue> options = List.of(
			new OptionDefinition.OptionValue(ConverterOptions.OPTION_MODULES_TO_BE_GENERATED, "a, c"));
	private final TestModelConverter modelConverter = new TestModelConverter(options);
	private final ItemConverter itemConverter = new ItemConverter(modelConverter, ModelElementConverterBehavior.DEFAULT);

	@Test
	void createCachesTracesAndRecordsConversionDetails() {
		Item item = new Item("a");
		Result result = itemConverter.create(item);

		// A second create for the same original returns the cached result instead of a new one.
		assertSame(result, itemConverter.create(item));
		assertSame(item, result.getOriginatingElement());
		assertEquals(TestModelConverter.class.getName(), result.getConversionDetails().getModelConverterClassName());
		assertEquals(ItemConverter.class.getName(), result.getConversionDetails().getElementConverterClassName());
		assertSame(options, result.getConversionDetails().getModelConverterOptions());

		// A String original cannot trace itself, so the result points back to it through a
		// ModelElementWrapper.
		Result fromString = new StringConverter(modelConverter).create("x");
		assertSame("x", ((ModelElementWrapper)fromString.getOriginatingElement()).getWrappedElement());
	}

	@Test
	void createKeepsOneConverterToOneKindOfContext() {
		Item withoutContext = new Item("a");
		Item withContext = new Item("b");
		Result context = new Result("context");

		// Once an original has been created without a context, creating it with one must fail.
		itemConverter.create(withoutContext, null);
		assertThrows(ModelConverterException.class, () -> itemConverter.create(withoutContext, context));

		// The reverse also holds: a different context gives a separate result, but dropping the
		// context fails.
		Result inContext = itemConverter.create(withContext, context);
		assertNotSame(inContext, itemConverter.create(withContext, new Result("other")));
		assertThrows(ModelConverterException.class, () -> itemConverter.create(withContext, null));
	}

	@Test
	void createFailsOnCircularCallMissingPreviousElementAndNullResult() {
		Item item = new Item("a");
		// This creator re-enters create for the same item while its lock is held, so the call
		// fails as circular.
		itemConverter.creator = (original, previous) -> itemConverter.create(original);
		assertThrows(ModelConverterException.class, () -> itemConverter.create(item));

		// A creator that returns null also makes create fail.
		itemConverter.creator = (original, previous) -> null;
		assertThrows(ModelConverterException.class, () -> itemConverter.create(item));

		// the lock is released after a failure
		itemConverter.creator = (original, previous) -> new Result(original.getName());
		assertEquals("a", itemConverter.create(item).getName());

		Item other = new Item("b");
		// With the first behavior flag set, create needs a previous resulting element, and
		// succeeds once one is given.
		ItemConverter requiring = new ItemConverter(modelConverter, new ModelElementConverterBehavior(true, false, false));
		assertThrows(ModelConverterException.class, () -> requiring.create(other));
		assertEquals("b", requiring.create(other, new Result("context")).getName());
	}

	@Test
	void m2mConversionCopiesBodyOptionsAndGeneratedFlag() {
		// listed is in module c, which the option names, while unlisted's module b is not named;
		// notGenerated sits in module a but has its own flag already cleared.
		Item listed = new Item("a");
		listed.setModule(new Module("c"));
		listed.setBody("doc");
		listed.addOptions(options.get(0));
		Item unlisted = new Item("b");
		unlisted.setModule(new Module("b"));
		Item notGenerated = new Item("c");
		notGenerated.setModule(new Module("a"));
		notGenerated.setGenerated(false);

		Result result = itemConverter.create(listed);
		itemConverter.convert(listed, result);
		assertEquals("doc", result.getBody());
		// The original's single option value is copied onto the result.
		assertEquals(options, List.copyOf(result.getOptions()));
		assertTrue(result.isGenerated());
		// Either reason alone, an unlisted module or a cleared flag on the original, leaves the
		// result not generated.
		for(Item item : List.of(unlisted, notGenerated)) {
			Result cleared = itemConverter.create(item);
			itemConverter.convert(item, cleared);
			assertFalse(cleared.isGenerated(), item.getName());
		}

		// without the option, and without any options, every module is generated
		assertTrue(new ConverterOptions(List.of()).isModuleToBeGenerated("b"));
		ItemConverter withoutOptions = new ItemConverter(new TestModelConverter(null), ModelElementConverterBehavior.DEFAULT);
		Result generated = withoutOptions.create(unlisted);
		withoutOptions.convert(unlisted, generated);
		assertTrue(generated.isGenerated());
	}

	@Test
	void responsibilityByTypeArgumentsAndByAnnotation() {
		// ItemConverter matches Item exactly by default, so a SubItem fails the check unless false
		// is passed as the third argument.
		assertTrue(itemConverter.isResponsibleFor(new Item("a"), null));
		assertFalse(itemConverter.isResponsibleFor(new SubItem("a"), null));
		assertTrue(itemConverter.isResponsibleFor(new SubItem("a"), null, false));
		assertEquals(Result.class, itemConverter.getTargetClass());
		// a subclass without an annotation takes the type arguments of its superclass
		ItemConverter subclassed = new ItemConverter(modelConverter, ModelElementConverterBehavior.DEFAULT) {};
		assertTrue(subclassed.isResponsibleFor(new Item("a"), null));
		assertEquals(Result.class, subclassed.getTargetClass());

		// GeneralConverter accepts a Result but not a String, and its target class is Result.
		GeneralConverter general = new GeneralConverter(modelConverter);
		assertTrue(general.isResponsibleFor(new Result("a"), null));
		assertFalse(general.isResponsibleFor("a", null));
		assertEquals(Result.class, general.getTargetClass());
		// the more general source class is hidden
		assertSame(general, itemConverter.getHiddenModelElementConverter(general));
	}

	@Test
	void indirectConversionWithOtherConverters() {
		// Both Note converters are indirect-only, so the CONVERSION phase never offers them the
		// item itself. oneGo converts right after creating, while delayed does not.
		NoteConverter oneGo = new NoteConverter(modelConverter, new ModelElementConverterBehavior(false, true, true));
		LateNoteConverter delayed = new LateNoteConverter(modelConverter, new ModelElementConverterBehavior(false, true, false));
		modelConverter.converters.addAll(List.of(itemConverter, oneGo, delayed));
		Item item = new Item("a");
		item.setBody("doc");
		Note[] notes = new Note[2];

		// This lambda runs inside the model conversion below, so its assertions run at that point.
		itemConverter.conversion = (original, result) -> {
			// Both Note converters answer for an Item, so asking for every Note yields two
			// results.
			Collection<Note> all = itemConverter.convertWithOtherConverters(Note.class, original);
			assertEquals(2, all.size());
			notes[0] = oneGo.create(original);
			notes[1] = delayed.create(original);
			assertEquals("doc", notes[0].getBody());
			// delayed has created its note but not yet converted it, so the body is still missing.
			assertNull(notes[1].getBody());
			// Naming NoteConverter picks oneGo's cached note. Without a name, the two candidates
			// make the call fail, and a target class no converter produces gives null.
			assertSame(notes[0], itemConverter.convertWithOtherConverter(Note.class, original, NoteConverter.class));
			assertThrows(ModelConverterException.class, () -> itemConverter.convertWithOtherConverter(Note.class, original));
			assertNull(itemConverter.convertWithOtherConverter(Item.class, original));
		};
		// indirect-only converters create nothing for the originals themselves
		assertEquals("[Result a]", modelConverter.convert(List.of(item)).getElements(null).toString());
		// Only after the whole conversion has run does the delayed note carry the item's body.
		assertEquals("doc", notes[1].getBody());
	}
}
