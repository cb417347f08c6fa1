/*
 * Runs the test converter over small lists of items and checks a whole conversion: which
 * converters add elements and in what order, when creation happens against conversion, that every
 * phase is reported, and that an error registered during conversion makes convert throw while
 * earlier warnings stay recorded.
 */
package com.gs.gapp.metamodel.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Level;

import org.jenerateit.modelconverter.ModelConverterException;
import org.junit.jupiter.api.Test;

import com.gs.gapp.metamodel.basic.Model;
import com.gs.gapp.metamodel.converter.TestModelConverter.GeneralConverter;
import com.gs.gapp.metamodel.converter.TestModelConverter.Item;
import com.gs.gapp.metamodel.converter.TestModelConverter.ItemConverter;
import com.gs.gapp.metamodel.converter.TestModelConverter.LateNoteConverter;
import com.gs.gapp.metamodel.converter.TestModelConverter.NoteConverter;

class ModelConversionRunTest {

	/**
	 * JUnit Jupiter makes a new instance per test method, so each test starts with empty converter
	 * lists, sets and phase records.
	 */
	private final TestModelConverter modelConverter = new TestModelConverter(null);
	private final ItemConverter twoSteps = new ItemConverter(modelConverter, ModelElementConverterBehavior.DEFAULT);

	@Test
	void runCreatesAndConvertsThroughTheResponsibleConverters() {
		// The assertion below expects this behavior to convert each item right after creating it,
		// before later items are created.
		NoteConverter oneGo = new NoteConverter(modelConverter, new ModelElementConverterBehavior(false, false, true));
		GeneralConverter hidden = new GeneralConverter(modelConverter);
		LateNoteConverter excluded = new LateNoteConverter(modelConverter, ModelElementConverterBehavior.DEFAULT);
		// Even with LateNoteConverter excluded and GeneralConverter registered, the list below
		// expects only one Result and one Note per item.
		twoSteps.excluded.add(LateNoteConverter.class);
		modelConverter.converters.addAll(List.of(twoSteps, oneGo, hidden, excluded));
		Item first = new Item("first");
		Item ignored = new Item("ignored");
		Item last = new Item("last");
		modelConverter.ignored.add(ignored);

		// two steps: all originals are created before the first conversion; one go: at once
		twoSteps.conversion = (item, result) -> assertNotNull(twoSteps.getCreatedModelElement(last, null));
		oneGo.conversion = (item, note) -> {
			if(item == first) {
				assertNull(twoSteps.getCreatedModelElement(last, null));
			}
		};
		Model model = modelConverter.convert(List.of(first, ignored, last));

		// The ignored item yields no element at all, and the order follows the input items, each
		// item's Result before its Note.
		assertEquals("[Result first, Note first, Result last, Note last]", model.getElements(null).toString());
		assertNotNull(twoSteps.getConvertedModelElement(last));
		assertNotNull(oneGo.getConvertedModelElement(last));
		// Each phase is expected once, in declaration order.
		assertEquals(List.of(ModelConversionPhase.values()), modelConverter.phases);
	}

	@Test
	void registeredErrorEndsTheRun() {
		modelConverter.converters.add(twoSteps);
		twoSteps.conversion = (item, result) -> {
			twoSteps.addWarning("odd " + item.getName());
			twoSteps.addError("bad " + item.getName());
		};

		ModelConverterException exception = assertThrows(ModelConverterException.class, () -> modelConverter.convert(List.of(new Item("a"))));
		assertTrue(exception.getMessage().contains("bad a"));
		// The warning added before the error is kept as the first message.
		assertEquals(Level.WARNING, modelConverter.getMessages().get(0).getLevel());
	}
}
