/*
 * Builds entities from command-line arguments, runs them through a one-converter model conversion
 * and prints each resulting table with its trace data. main groups the entities into shared Module
 * objects by name and gives ExampleConverter the module list as its modules-to-be-generated
 * option. ExampleConverter supplies only EntityToTableConverter, which names each table after its
 * entity in upper case.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.gs.gapp.metamodel.basic.ModelElement;
import com.gs.gapp.metamodel.basic.ModelElementI;
import com.gs.gapp.metamodel.basic.Module;
import com.gs.gapp.metamodel.basic.options.ConverterOptions;
import com.gs.gapp.metamodel.basic.options.OptionDefinition;
import com.gs.gapp.metamodel.converter.AbstractConverter;
import com.gs.gapp.metamodel.converter.AbstractM2MModelElementConverter;
import com.gs.gapp.metamodel.converter.AbstractModelElementConverter;

/**
 * Converts the entities given on the command line into tables and prints the tables.
 * 
 * Arguments: the modules to be generated, separated by commas, then one MODULE:NAME:DOCUMENTATION for each entity.
 */
public class ConversionExample {

	public static void main(String[] args) {
		Map<String, Module> modules = new HashMap<>();
		List<Entity> entities = new ArrayList<>();
		// Starts at 1 because args[0] holds the module list; each later argument needs at least
		// MODULE:NAME.
		for(int i = 1; i < args.length; i++) {
			// The limit of 3 keeps any further colons inside the documentation, so
			// "a:customer:x:y" gives the body "x:y".
			String[] parts = args[i].split(":", 3);
			Entity entity = new Entity(parts[1]);
			// Entities naming the same module share one Module instance.
			entity.setModule(modules.computeIfAbsent(parts[0], Module::new));
			entity.setBody(parts.length > 2 ? parts[2] : null);
			entities.add(entity);
		}

		ExampleConverter converter = new ExampleConverter(List.of(
				new OptionDefinition.OptionValue(ConverterOptions.OPTION_MODULES_TO_BE_GENERATED, args[0])));
		// AbstractConverter adds every created element under the null namespace, so this reads the
		// whole model.
		for(ModelElementI element : converter.convert(entities).getElements(null)) {
			// The cast holds because the only element converter creates Tables.
			Table table = (Table)element;
			System.out.println(table + ": generated=" + table.isGenerated() + ", body=" + table.getBody()
					+ ", from=" + table.getOriginatingElement()
					+ ", by=" + table.getConversionDetails().getElementConverterClassName()
					+ " in " + table.getConversionDetails().getModelConverterClassName());
		}
	}
}

class Entity extends ModelElement {
	Entity(String name) {
		super(name);
	}
}

class Table extends ModelElement {
	Table(String name) {
		super(name);
	}
}

class EntityToTableConverter extends AbstractM2MModelElementConverter<Entity, Table> {
	EntityToTableConverter(AbstractConverter modelConverter) {
		super(modelConverter);
	}

	@Override
	protected Table onCreateModelElement(Entity entity, ModelElementI previousResultingModelElement) {
		// For "a:customer", this gives a table that prints as "Table CUSTOMER".
		return new Table(entity.getName().toUpperCase());
	}
}

class ExampleConverter extends AbstractConverter {
	ExampleConverter(List<OptionDefinition.OptionValue> options) {
		super(options);
	}

	@Override
	protected List<AbstractModelElementConverter<?, ?>> onGetModelElementConverters() {
		return List.of(new EntityToTableConverter(this));
	}
}
