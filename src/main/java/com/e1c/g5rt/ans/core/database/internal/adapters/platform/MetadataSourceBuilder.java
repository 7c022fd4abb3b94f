/*
 * Converts a parsed configuration Metadata tree into a Source description wrapped in a
 * MetadataDDServer. buildServer walks each object collection in turn. addTables and addTable
 * create one Table per object, keyed as "<type term>.<name>", record subsystem membership and then
 * hand the table to a per-kind processor. Reference objects pass through fillRefTable and
 * registers through fillRegisterTable; both add fields through addField, which drops some types,
 * picks a role and rewrites type names through joinTypes and mapType. When the configuration has a
 * locale, TermRegistry's current language is set from it before any table is built.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.BaseObject;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.BaseProps;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Characteristic;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.CommonAttribute;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.ExternalDataSourceTable;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Metadata;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.RefObject;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.Register;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.TabularSection;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata.TypedObject;
import com.e1c.g5rt.ans.core.database.internal.meta.MetadataDDServer;
import com.e1c.g5rt.ans.core.database.meta.DatabaseType;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.database.meta.Property;
import com.e1c.g5rt.ans.core.database.meta.SearchBy;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.database.meta.StrongFlag;
import com.e1c.g5rt.ans.core.database.meta.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class MetadataSourceBuilder {

	/**
	 * Input tree, set once by the constructor. buildServer reads it, and fillRefTable reads its
	 * common attributes.
	 */
	Metadata metadata;

	public MetadataSourceBuilder(Metadata metadata) {
		this.metadata = metadata;
	}

	public MetadataDDServer buildServer() {
		Source sourceMeta = new Source();
		sourceMeta.type = DatabaseType.V8;
		sourceMeta.synonym = metadata.configuration.synonym;
		sourceMeta.locale = metadata.configuration.locale;
		sourceMeta.version = "0.1";

		// This runs before any getLocalized call below, so every term used in keys and synonyms is
		// read after the language change. With no locale, the registry's current language is left
		// as it is.
		if (sourceMeta.locale != null) {
			TermRegistry.setCurrentLanguage(Locale2.valueOf(sourceMeta.locale.toUpperCase()));
		}

		// Accounting registers get only the shared register filling and no extension.
		addTables(sourceMeta, metadata.accountingRegisters, TermRegistry.accountingRegisterTerm.getLocalized(),
				this::fillRegisterTable);

		addTables(sourceMeta, metadata.accumulationRegisters, TermRegistry.accumulationRegisterTerm.getLocalized(),
				(t, s) -> {
					// Registers of type "balance" are marked "remains"; every other register type
					// gets "turnover".
					if (s.registerType.equals("balance"))
						t.extension = "remains";
					else
						t.extension = "turnover";
					fillRegisterTable(t, s);
				});

		addTables(sourceMeta, metadata.informationRegisters, TermRegistry.informationRegisterTerm.getLocalized(),
				(t, s) -> {
					t.extension = "info";
					fillRegisterTable(t, s);
				});

		// Runs after fillRefTable and only ever sets hierarchical to true; a non-hierarchical
		// source leaves the Table's default value.
		addRefTables(sourceMeta, metadata.catalogs, TermRegistry.catalogTerm.getLocalized(), (t, s) -> {
			if (s.hierarchical)
				t.hierarchical = true;
		});

		addRefTables(sourceMeta, metadata.chartsOfCharacteristicTypes,
				TermRegistry.chartOfCharacteristicTypesTerm.getLocalized(),
				(t, s) -> {
					if (s.hierarchical)
						t.hierarchical = true;
				});

		// Exchange plans and documents need nothing beyond the common reference-table filling that
		// addRefTables does.
		addRefTables(sourceMeta, metadata.exchangePlans, TermRegistry.exchangePlanTerm.getLocalized(), (t, s) -> {

		});

		addRefTables(sourceMeta, metadata.documents, TermRegistry.documentTerm.getLocalized(), (t, s) -> {

		});

		addTables(sourceMeta, metadata.enums, TermRegistry.enumTerm.getLocalized(), (t, s) -> {

			// Enums get only system fields. Their values become variants, a LinkedHashMap from
			// value name to synonym that keeps declaration order.
			addFields(t, s.standardAttributes, false, FieldKind.SYSTEM);
			t.variants = new LinkedHashMap<>();

			for (BaseProps v : s.enumValues)
				t.variants.put(v.name, v.synonym);

		});

		// External source tables bypass addTable, so they get no subsystem entries and are keyed
		// by their full metadata path.
		StreamSupport.stream(metadata.externalDataSources).forEach(s -> {
			if (s.tables != null)
				for (ExternalDataSourceTable t : s.tables) {
					Table tab = new Table();
					// Each part falls back to its name on its own: a source "Shop" with no synonym
					// and a table with synonym "Orders" give "Shop.Orders".
					tab.synonym = firstNonEmpty(s.synonym, s.name) + "." + firstNonEmpty(t.synonym, t.name);
					tab.metadata = TermRegistry.externalDataSourceTerm.getLocalized() + "." + s.name + "." + TermRegistry.tableTerm.getLocalized()
							+ "." + t.name;
					addFields(tab, t.fields, false, FieldKind.ATTRIBUTE);
					TypedObject field = new TypedObject();
					field.name = TermRegistry.refTerm.getLocalized();
					field.synonym = TermRegistry.refTerm.getLocalized();
					field.type = new ArrayList<String>();
					// The reference type is the table's own metadata path.
					field.type.add(tab.metadata);
					addField(tab, field, false, FieldKind.SYSTEM);
					sourceMeta.tables.put(tab.metadata, tab);
				}
		});

		// Builds a synthetic table that lists the two accumulation record types. mapType rewrites
		// the type name AccumulationRecordType to this same localized key, so fields of that type
		// point at this table.
		Table t = new Table();
		t.synonym = TermRegistry.accumulationRecordTypeLabelTerm.getLocalized();
		t.variants = new LinkedHashMap<>(2);
		t.variants.put("Expense", TermRegistry.expenseTerm.getLocalized());
		t.variants.put("Receipt", TermRegistry.receiptTerm.getLocalized());
		sourceMeta.tables.put(TermRegistry.accumulationRecordTypeTerm.getLocalized(), t);

		MetadataDDServer server = new MetadataDDServer();
		// The whole source is registered under the configuration's name.
		server.put(metadata.configuration.name, sourceMeta);

		return server;
	}

	/**
	 * Generic over the element type, so each processor receives the concrete object and can read
	 * its kind-specific members.
	 */
	private <T extends BaseProps> void addTables(Source sourceMeta, List<T> tables, String metaType,
			final BiConsumer<Table, T> tableProcessor) {
		StreamSupport.stream(tables).forEach(v -> {
			addTable(sourceMeta, v, metaType, tableProcessor);
		});
	}

	private <T extends BaseProps> void addTable(Source sourceMeta, T v, String metaType,
			final BiConsumer<Table, T> tableProcessor) {
		Table t = new Table();
		// A null or empty synonym falls back to the object name.
		t.synonym = v.synonym;
		if (t.synonym == null || t.synonym.length() == 0)
			t.synonym = v.name;

		// The table is stored before the processor runs. The processor changes the same object, so
		// the fields it adds still appear in the stored entry.
		sourceMeta.tables.put(metaType + "." + v.name, t);
		// An object lists the subsystems it belongs to; the source lists each subsystem's tables.
		if (v instanceof BaseObject && ((BaseObject) v).subsystems != null)
			for (String subsystem : ((BaseObject) v).subsystems)
				sourceMeta.subsystems.computeIfAbsent(subsystem, k -> new ArrayList<>()).add(metaType + "." + v.name);
		// The processor runs last, after the key and the subsystem lists exist.
		tableProcessor.accept(t, v);
	}

	private <T extends RefObject> void addRefTables(Source sourceMeta, List<T> tables, String metaType,
			final BiConsumer<Table, T> tableProcessor) {
		// Reference filling runs before the kind-specific processor, so the processor can override
		// anything that fillRefTable set.
		addTables(sourceMeta, tables, metaType, (t, s) -> {
			fillRefTable(sourceMeta, t, s, metaType);
			tableProcessor.accept(t, s);
		});
	}

	private <T extends RefObject> void fillRefTable(Source sourceMeta, Table t, T s, String metaType) {
		t.record = s.objectPresentation;

		// "AsDescription" selects search by name and any other non-null value selects search by
		// code. A null value leaves representation unset.
		if (s.defaultPresentation != null) {
			if (s.defaultPresentation.equals("AsDescription"))
				t.representation = SearchBy.BYNAME.jsonValue;
			else
				t.representation = SearchBy.BYCODE.jsonValue;
		}

		if (s.characteristics != null) {
			t.properties = new ArrayList<>();
			// Each characteristic becomes a Property that links a names table and a values table
			// through the field names used to join them.
			for (Characteristic c : s.characteristics) {
				Property p = new Property();
				p.namesTable = c.characteristicTypes;
				p.valuesTable = c.characteristicValues;

				p.namesFilterField = c.typesFilterField;
				p.namesFilterType = joinTypes(c.typesFilterValueType);
				p.namesFilterValue = c.typesFilterValue;

				p.namesNameField = c.keyField;
				p.valuesNameField = c.typeField;
				p.valuesValueField = c.valueField;
				p.valuesOwnerField = c.objectField;
				t.properties.add(p);
			}
		}

		// добавляем guid
		TypedObject field = new TypedObject();
		field.name = "guid";
		field.synonym = TermRegistry.uniqueIdentifierTerm.getLocalized();
		field.type = new ArrayList<String>();
		// The type is the object path plus ".guid"; for metaType "Catalog" and name "Goods" it
		// becomes "Catalog.Goods.guid".
		field.type.add(metaType + "." + s.name + ".guid");
		addField(t, field, false, FieldKind.SYSTEM);

		// добавляем Ref
		field = StreamSupport.stream(s.standardAttributes)
				.filter(f -> TermRegistry.refTerm.matchesExact(f.name))
				.findFirst().get();
		// The Ref field is added right after guid. If no standard attribute matches the ref term
		// exactly, get() throws NoSuchElementException before this point.
		addField(t, field, false, FieldKind.SYSTEM);

		addFields(t, s.attributes, false, FieldKind.ATTRIBUTE);

		// A common attribute is added as a strong attribute in two cases: its content lists this
		// object and autoUse is false, or its content does not list it and autoUse is true. For
		// example, a listed object with autoUse true is skipped. Attributes whose separatedDataUse
		// is "Independently" are always skipped.
		if (metadata.commonAttributes != null) {
			for (CommonAttribute ca : metadata.commonAttributes) {
				if (ca.separatedDataUse != null && ca.separatedDataUse.equals("Independently"))
					continue;

				if (ca.content.contains(s.fullName) == ca.autoUse)
					continue;

				addField(t, ca, true, FieldKind.ATTRIBUTE);
			}
		}

		// The remaining standard attributes follow in priority order; Ref is excluded because it
		// was added above.
		addFields(t, sortByPriority(StreamSupport.stream(s.standardAttributes)
				.filter(f -> !TermRegistry.refTerm.matchesExact(f.name))
				.collect(Collectors.toList())), false, FieldKind.SYSTEM);

		// Stores this same table object under the key that addTable already used.
		sourceMeta.tables.put(metaType + "." + s.name, t);

		if (s.tabularSections != null)
			for (TabularSection v : s.tabularSections) {
				Table tab = new Table();
				tab.synonym = firstNonEmpty(s.synonym, s.name) + "." + firstNonEmpty(v.synonym, v.name);
				tab.metadata = metaType + "." + s.name + "." + TermRegistry.tabularSectionTerm.getLocalized() + "." + v.name;
				addFields(tab, v.attributes, false, FieldKind.ATTRIBUTE);
				addFields(tab, v.standardAttributes, false, FieldKind.SYSTEM);

				// The section's Ref field is typed with the owner's path, which links each row to
				// its owning object.
				field = new TypedObject();
				field.name = TermRegistry.refTerm.getLocalized();
				field.synonym = TermRegistry.refTerm.getLocalized();
				field.type = new ArrayList<String>();
				field.type.add(metaType + "." + s.name);
				addField(tab, field, false, FieldKind.SYSTEM);

				sourceMeta.tables.put(metaType + "." + s.name + "." + v.name, tab);
			}
	}

	/**
	 * Returns primary unless it is null or empty; the fallback that is returned may itself be
	 * null.
	 */
	private String firstNonEmpty(String primary, String fallback) {
		if (primary != null && primary.length() > 0)
			return primary;
		return fallback;
	}

	private void fillRegisterTable(Table t, Register s) {
		// Sets the synonym again with the same fallback to the name that addTable uses.
		t.synonym = firstNonEmpty(s.synonym, s.name);
		addFields(t, s.attributes, false, FieldKind.ATTRIBUTE);
		addFields(t, sortByPriority(s.standardAttributes), false, FieldKind.SYSTEM);
		// Dimensions and resources are marked strong; attributes and standard attributes are not.
		addFields(t, s.dimensions, true, FieldKind.DIMENSION);
		addFields(t, s.resources, true, FieldKind.RESOURCE);
	}

	/**
	 * Terms are tested in this order and the first exact match wins. A name that matches none gets
	 * 0, so every result lies between 0 and 305.
	 */
	private Integer priorityOf(String name) {
		// NOTE: целочисленные приоритеты. Чем больше -- тем важнее.
		if (TermRegistry.thisNodeTerm.matchesExact(name))
			return 305;

		if (TermRegistry.receivedNoTerm.matchesExact(name))
			return 300;
		if (TermRegistry.sentNoTerm.matchesExact(name))
			return 300;

		if (TermRegistry.recordTypeTerm.matchesExact(name))
			return 205;

		if (TermRegistry.predefinedDataNameTerm.matchesExact(name))
			return 200;

		if (TermRegistry.valueTypeTerm.matchesExact(name))
			return 197;

		if (TermRegistry.predefinedTerm.matchesExact(name))
			return 193;

		if (TermRegistry.postedTerm.matchesExact(name))
			return 192;

		if (TermRegistry.deletionMarkTerm.matchesExact(name))
			return 190;

		if (TermRegistry.ownerTerm.matchesExact(name))
			return 187;

		if (TermRegistry.isFolderTerm.matchesExact(name))
			return 185;

		if (TermRegistry.dateTerm.matchesExact(name))
			return 183;

		if (TermRegistry.parentTerm.matchesExact(name))
			return 180;

		if (TermRegistry.descriptionTerm.matchesExact(name))
			return 175;

		if (TermRegistry.codeTerm.matchesExact(name))
			return 170;

		if (TermRegistry.activeTerm.matchesExact(name))
			return 100;

		if (TermRegistry.lineNumberTerm.matchesExact(name))
			return 95;

		if (TermRegistry.recorderTerm.matchesExact(name))
			return 90;

		if (TermRegistry.periodTerm.matchesExact(name))
			return 85;

		return 0;
	}

	private List<TypedObject> sortByPriority(List<TypedObject> fields) {

		return StreamSupport.stream(fields)
				.sorted((f1, f2) -> {
					Integer prio1 = priorityOf(f1.name);
					Integer prio2 = priorityOf(f2.name);
					if (prio1.equals(prio2))
						return f2.name.compareTo(f1.name);
					return prio2 - prio1;
				}).collect(Collectors.toList());
	}

	/**
	 * Adds fields in list order; a field that addField skips leaves no entry.
	 */
	private void addFields(Table t, List<TypedObject> fields, boolean strong, FieldKind kind) {
		for (TypedObject s : fields)
			addField(t, s, strong, kind);
	}

	/**
	 * A field whose only type is ValueStorage, string:0 or TypeDescription is skipped entirely.
	 */
	private void addField(Table t, TypedObject s, boolean strong, FieldKind kind) {
		Field f = new Field();
		// Default role. Composite types, with more than one entry, always stay dimensions.
		String role = "dimension";

		if (s.type.size() == 1) {
			if (s.type.get(0).equals("ValueStorage"))
				return;

			if (s.type.get(0).equals("string:0"))
				return;

			if (s.type.get(0).equals("TypeDescription"))
				return;

			// A single numeric type becomes a measure only for attributes and resources; numeric
			// dimensions and system fields stay dimensions.
			if (s.type.get(0).startsWith("number:"))
				if (kind == FieldKind.ATTRIBUTE || kind == FieldKind.RESOURCE)
					role = "measure";
		}

		// Only a null synonym falls back to the name; an empty synonym is kept, unlike in
		// firstNonEmpty.
		f.synonym = s.synonym == null ? s.name : s.synonym;
		f.role = role;
		f.type = joinTypes(s.type);
		// A non-strong field leaves Field.strong at its default value.
		if (strong)
			f.strong = StrongFlag.STRONG;

		t.fields.put(s.name, f);
	}

	/**
	 * Maps each type and joins the results with commas. For example, ["number:15.2",
	 * "CatalogRef.Goods"] becomes "number," followed by the catalog term and ".Goods".
	 */
	private String joinTypes(List<String> type) {
		return String.join(",", (List<String>) StreamSupport.stream((List<String>) type).map(s -> mapType(s))
				.collect(Collectors.toList()));
	}

	private String mapType(String s) {

		// Numeric, string and date types lose their qualifier after the colon; for example,
		// "string:50" becomes "string".
		if (s.startsWith("number:"))
			return "number";
		if (s.startsWith("string:"))
			return "string";
		if (s.startsWith("date:"))
			return "date";

		Map<String, String> namespaceMap = new HashMap<>();
		namespaceMap.put("CatalogRef.", TermRegistry.catalogTerm.getLocalized() + ".");
		namespaceMap.put("DocumentRef.", TermRegistry.documentTerm.getLocalized() + ".");
		namespaceMap.put("ChartOfAccountsRef.", TermRegistry.chartOfAccountsTerm.getLocalized() + ".");
		namespaceMap.put("ChartOfCalculationTypesRef.", TermRegistry.chartOfCalculationTypesTerm.getLocalized() + ".");
		namespaceMap.put("ChartOfCharacteristicTypesRef.", TermRegistry.chartOfCharacteristicTypesTerm.getLocalized() + ".");
		namespaceMap.put("BusinessProcessRef.", TermRegistry.businessProcessTerm.getLocalized() + ".");
		namespaceMap.put("BusinessProcessRoutePointRef.", TermRegistry.businessProcessTerm.getLocalized() + ".");
		namespaceMap.put("TaskRef.", TermRegistry.taskTerm.getLocalized() + ".");
		namespaceMap.put("EnumRef.", TermRegistry.enumTerm.getLocalized() + ".");
		namespaceMap.put("ExchangePlanRef.", TermRegistry.exchangePlanTerm.getLocalized() + ".");

		// No key is a prefix of another, so the HashMap's iteration order cannot change which
		// entry matches. Route-point references share the business process term.
		for (Map.Entry<String, String> p : namespaceMap.entrySet()) {
			if (s.startsWith(p.getKey()))
				return p.getValue() + s.substring(p.getKey().length());
		}

		// Turns "ExternalDataSourceTableRef.Src.Tab" into the external source term, ".Src.", the
		// table term and ".Tab". This is the same path that buildServer gives external tables.
		if (s.startsWith("ExternalDataSourceTableRef.")) {
			return s.replaceFirst("ExternalDataSourceTableRef.([^\\.]+).([^\\.]+)", TermRegistry.externalDataSourceTerm.getLocalized() + ".$1." + TermRegistry.tableTerm.getLocalized() + ".$2");
		}

		// Exact-name mappings are applied last; a type that no rule matches is returned unchanged.
		Map<String, String> typeMap = new HashMap<>();
		typeMap.put("AccumulationRecordType", TermRegistry.accumulationRecordTypeTerm.getLocalized());
		typeMap.put("dateTime", "date");
		typeMap.put("UUID", "uuid");

		String mapped = typeMap.get(s);
		if (mapped != null)
			return mapped;
		return s;
	}

	/**
	 * Selects the role in addField; only ATTRIBUTE and RESOURCE let a numeric field become a
	 * measure.
	 */
	private enum FieldKind {
		DIMENSION, RESOURCE, ATTRIBUTE, SYSTEM
	}

}
