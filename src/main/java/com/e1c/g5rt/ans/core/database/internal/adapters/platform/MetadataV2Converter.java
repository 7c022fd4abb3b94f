/*
 * Converts a MetadataV2 configuration description into a MetadataDDServer that holds one Source,
 * keyed by the configuration name. buildMetadataServer sets the language state first. It then
 * passes each top-level table to convertTable, which recurses into nested tables with the parent's
 * key and synonym. Next it makes duplicate synonyms distinct, and last it adds three fixed
 * enumeration tables. Two language settings are shared through the run. The TermRegistry current
 * language comes from the script variant and governs the localized names and suffixes that are
 * matched. The languageIndex field comes from the default language and picks the language of
 * labels.
 */
package com.e1c.g5rt.ans.core.database.internal.adapters.platform;

import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.accountTypeTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.accountingRecordTypeTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.accumulationRecordTypeLabelTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.accumulationRecordTypeTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.beginOfPeriodTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.endOfPeriodTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.expenseTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.periodTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.periodicityTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.receiptTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.setCurrentLanguage;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.tabularSectionTerm;
import static com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.uniqueIdentifierTerm;

import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry.BilingualTerm;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2.MetaBaseV2;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2.MetadataV2;
import com.e1c.g5rt.ans.core.database.internal.adapters.v8.metadata2.TableV2;
import com.e1c.g5rt.ans.core.database.internal.meta.MetadataDDServer;
import com.e1c.g5rt.ans.core.database.meta.DatabaseType;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.database.meta.Source;
import com.e1c.g5rt.ans.core.database.meta.Table;
import com.e1c.g5rt.ans.core.database.meta.TableParameter;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class MetadataV2Converter {


    /**
     * Checked only for fields with no mdClass on tables already marked virtual. Both spellings are
     * listed because source names follow the script language.
     */
    private static final Set<String> SYSTEM_FIELD_NAMES = Sets.newHashSet(//

            // Периоды виртуальных таблиц, SliceFirst, SliceLast
            "ПериодСекунда", //
            "ПериодМинута", //
            "ПериодЧас", //
            "ПериодДень", //
            "ПериодНеделя", //
            "ПериодДекада", //
            "ПериодМесяц", //
            "ПериодКвартал", //
            "ПериодПолугодие", //
            "ПериодГод", //
            "Регистратор", //
            "НомерСтроки", //

            "SecondPeriod", //
            "MinutePeriod", //
            "HourPeriod", //
            "DayPeriod", //
            "WeekPeriod", //
            "TenDaysPeriod", //
            "MonthPeriod", //
            "QuarterPeriod", //
            "HalfYearPeriod", //
            "YearPeriod", //
            "Recorder", //
            "LineNumber");

    /**
     * The first four terms go into reservedNames in both spellings. A field whose only non-Null
     * type is one of them is dropped.
     */
    private static final BilingualTerm VALUE_STORAGE_NAME = new BilingualTerm(//
            "ValueStorage", //
            "ХранилищеЗначения");
    private static final BilingualTerm TYPE_DESCRIPTION_NAME = new BilingualTerm(//
            "TypeDescription", //
            "ОписаниеТипов");
    private static final BilingualTerm POINT_IN_TIME_NAME = new BilingualTerm(//
            "PointInTime", //
            "МоментВремени");
    /**
     * Matched against field names, not types, so a field of this name that has no mdClass is
     * dropped from every table.
     */
    private static final BilingualTerm DATA_VERSION_NAME = new BilingualTerm(//
            "DataVersion", //
            "ВерсияДанных");
    private static final BilingualTerm TYPE_NAME = new BilingualTerm(//
            "Type", //
            "Тип");

    /**
     * Any table whose name starts with the localized form of this term is skipped.
     */
    private static final BilingualTerm FILTER_CRITERION_NAME = new BilingualTerm( //
            "FilterCriterion", //
            "КритерийОтбора");

    private static final int FLAG_4 = 0x4;
    private static final int FLAG_8 = 0x8;
    private static final int FLAG_16 = 0x10;
    private static final int FLAG_128 = 0x80;
    private static final int FLAG_1024 = 0x400;

    /**
     * Exact type names whose single-typed fields are removed. Fields with several types are never
     * checked against this set.
     */
    private final Set<String> reservedNames = new HashSet<>();
    private final MetadataV2 metadata;

    /**
     * Selects which half of a BilingualTerm forIndex returns. It stays English until
     * buildMetadataServer sets it, so convertTable depends on being reached through that method.
     */
    private int languageIndex = Locale2.ENGLISH_INDEX;

    /**
     * Scanned in order by convertTable, and the first suffix that matches wins.
     */
    private final List<VirtualTableSpec> virtualTables = new ArrayList<>();
    /**
     * Source type names that need renaming. Any name not listed passes through unchanged.
     */
    private final Map<String, String> typeNameMap = new HashMap<>();

    /**
     * suffix is the table-name ending in both languages. id replaces that ending in the output key
     * and becomes virtualTableType. synonymSuffix replaces the parenthesised tail of the synonym.
     */
    private static class VirtualTableSpec {
        public BilingualTerm suffix;
        public String id;
        public BilingualTerm synonymSuffix;
    }

    /**
     * Only fills the lookup tables; no conversion happens until buildMetadataServer.
     */
    public MetadataV2Converter(MetadataV2 metadata) {
        this.metadata = metadata;

        addBothNames(reservedNames, VALUE_STORAGE_NAME);
        addBothNames(reservedNames, TYPE_DESCRIPTION_NAME);
        addBothNames(reservedNames, POINT_IN_TIME_NAME);
        addBothNames(reservedNames, TYPE_NAME);

        // Added as a single name, not as a bilingual pair.
        reservedNames.add("string0");

        addVirtualTable(".BalanceAndTurnovers", ".ОстаткиИОбороты", "remains", "(Balance and turnovers)", "(Остатки и обороты)");
        addVirtualTable(".Turnovers", ".Обороты", "turnover", "(Turnovers)", "(Обороты)");
        addVirtualTable(".SliceFirst", ".СрезПервых", "slice_first", "(Slice first)", "(Срез первых)");
        addVirtualTable(".SliceLast", ".СрезПоследних", "slice_last", "(Slice last)", "(Срез последних)");

        typeNameMap.put("datetime", "date");
        typeNameMap.put("time", "date");
        typeNameMap.put("Булево", "boolean");
        typeNameMap.put("Boolean", "boolean");
        typeNameMap.put("УникальныйИдентификатор", "uuid");
        typeNameMap.put("UUID", "uuid");

    }

    private void addVirtualTable(String suffix, String russianSuffix, String id, String synonymSuffix, String russianSynonymSuffix) {
        VirtualTableSpec virtualTable = new VirtualTableSpec();
        virtualTable.suffix = new BilingualTerm(suffix, russianSuffix);
        virtualTable.id = id;
        virtualTable.synonymSuffix = new BilingualTerm(synonymSuffix, russianSynonymSuffix);
        virtualTables.add(virtualTable);
    }

    /**
     * Every call rebuilds the Source from scratch and resets both language settings.
     */
    public MetadataDDServer buildMetadataServer() {
        Source source = new Source();
        source.type = DatabaseType.V8;
        source.synonym = metadata.info.synonym.get(metadata.info.defaultLanguage);
        // A scriptVariant of 1 gives "ru", and any other value gives "en". With scriptVariant 1
        // and defaultLanguage "en", names are matched in Russian while labels come out in English.
        source.locale = metadata.info.scriptVariant == 1 ? "ru" : "en";
        this.languageIndex = metadata.info.defaultLanguage.equals("ru") ? Locale2.RUSSIAN_INDEX : Locale2.ENGLISH_INDEX;
        source.version = "0.1";

        // The locale is always "ru" or "en", so valueOf always finds RU or EN. This runs before
        // any table is converted and before any getLocalized call below.
        setCurrentLanguage(Locale2.valueOf(source.locale.toUpperCase()));

        // With no tables, conversion and disambiguation are skipped, but the three fixed tables
        // are still added.
        if (metadata.tables != null) {
            for (TableV2 table : metadata.tables) {
                if (table.name.equals(" ")) {
                    continue;
                }
                if (table.name.startsWith(FILTER_CRITERION_NAME.getLocalized())) {
                    continue;
                }
                convertTable(table, source, null, null);
            }
            // Runs before the fixed tables are added, so their synonyms are never compared with
            // the others.
            disambiguateSynonyms(source);
        }

        // Its variant keys are always the English words, while the next two tables key their
        // variants by the localized term.
        Table virtualKind = new Table();
        virtualKind.synonym = accumulationRecordTypeLabelTerm.forIndex(this.languageIndex);
        virtualKind.variants = new LinkedHashMap<>(2);
        virtualKind.variants.put("Expense", expenseTerm.forIndex(this.languageIndex));
        virtualKind.variants.put("Receipt", receiptTerm.forIndex(this.languageIndex));
        source.tables.put(accumulationRecordTypeTerm.getLocalized(), virtualKind);

        Table accountingRecordType = new Table();
        accountingRecordType.synonym = new BilingualTerm("Accounting record type", "Вид движения бухгалтерии").forIndex(languageIndex);
        accountingRecordType.variants = new LinkedHashMap<>(2);
        BilingualTerm debit = new BilingualTerm("Debit", "Дебет");
        accountingRecordType.variants.put(debit.getLocalized(), debit.forIndex(languageIndex));
        BilingualTerm credit = new BilingualTerm("Credit", "Кредит");
        accountingRecordType.variants.put(credit.getLocalized(), credit.forIndex(languageIndex));
        source.tables.put(accountingRecordTypeTerm.getLocalized(), accountingRecordType);

        Table accountType = new Table();
        accountType.synonym = new BilingualTerm("Accounting type", "Вид счета").forIndex(languageIndex);
        accountType.variants = new LinkedHashMap<>(2);
        BilingualTerm active = new BilingualTerm("Active", "Активный");
        accountType.variants.put(active.getLocalized(), active.forIndex(languageIndex));
        BilingualTerm passive = new BilingualTerm("Passive", "Пассивный");
        accountType.variants.put(passive.getLocalized(), passive.forIndex(languageIndex));
        accountType.variants.put(new BilingualTerm("ActivePassive", "АктивноПассивный").getLocalized(), //
                new BilingualTerm("Active/Passive", "Активно/Пассивный").forIndex(languageIndex));
        source.tables.put(accountTypeTerm.getLocalized(), accountType);

        // The Source is stored under the configuration name.
        MetadataDDServer dd = new MetadataDDServer();
        dd.put(metadata.info.name, source);
        return dd;
    }

    /**
     * parentName and parentSynonym are null for top-level tables. For nested tables they carry the
     * parent's final key and synonym.
     */
    private void convertTable(TableV2 srcTable, Source source, String parentName, String parentSynonym) {

        Table dstTable = new Table();
        String tableName = srcTable.name;

        // The guid dimension is added only at top level, and only when the name contains one of
        // the four kind prefixes. For "Catalog.Goods", the field type becomes
        // "Catalog.Goods.guid".
        if (parentName == null) {
            if (srcTable.name.contains("Справочник.") || srcTable.name.contains("Catalog.")) {
                Field guid = new Field();
                guid.name = "guid";
                guid.role = "dimension";
                guid.synonym = uniqueIdentifierTerm.getLocalized();
                guid.type = srcTable.name + ".guid";
                dstTable.fields.put("guid", guid);
            } else if (srcTable.name.contains("Документ.") || srcTable.name.contains("Document.")) {
                Field guid = new Field();
                guid.name = "guid";
                guid.role = "dimension";
                guid.synonym = uniqueIdentifierTerm.getLocalized();
                guid.type = srcTable.name + ".guid";
                dstTable.fields.put("guid", guid);
            } else if (srcTable.name.contains("ПланВидовХарактеристик.") //
                    || srcTable.name.contains("ChartOfCharacteristicTypes.")) {
                Field guid = new Field();
                guid.name = "guid";
                guid.role = "dimension";
                guid.synonym = uniqueIdentifierTerm.getLocalized();
                guid.type = srcTable.name + ".guid";
                dstTable.fields.put("guid", guid);
            } else if (srcTable.name.contains("ПланОбмена.") || srcTable.name.contains("ExchangePlan.")) {
                Field guid = new Field();
                guid.name = "guid";
                guid.role = "dimension";
                guid.synonym = uniqueIdentifierTerm.getLocalized();
                guid.type = srcTable.name + ".guid";
                dstTable.fields.put("guid", guid);
            }
        }

        // This may be rewritten below for virtual tables and prefixed with the parent synonym.
        dstTable.synonym = srcTable.presentation;

        dstTable.record = srcTable.objectPresentation;
        dstTable.representation = srcTable.presentationField;
        dstTable.hierarchical = srcTable.hierarchy;

        // Only suffixes in the current script language are recognized.
        // "AccumulationRegister.Sales.Turnovers" gets baseTable "AccumulationRegister.Sales" and
        // key "AccumulationRegister.Sales|turnover". A synonym "Sales (Turnovers)" is cut at its
        // last "(" and becomes "Sales (Turnovers)" in the labels language, so the presentation
        // must contain "(".
        for (VirtualTableSpec virtualTable : virtualTables) {
            if (tableName.endsWith(virtualTable.suffix.getLocalized())) {
                dstTable.baseTable = tableName.substring(0, tableName.length() - virtualTable.suffix.getLocalized().length());
                dstTable.baseTable2 = dstTable.baseTable;
                tableName = dstTable.baseTable + "|" + virtualTable.id;
                dstTable.synonym = dstTable.synonym.substring(0, dstTable.synonym.lastIndexOf("("))//
                        + virtualTable.synonymSuffix.forIndex(languageIndex);
                dstTable.virtualTableType = virtualTable.id;
                dstTable.isVirtualTable = true;

                applyExtensionParameters(dstTable);
                break;
            }
        }

        // Tables with parameters that no suffix matched are still treated as virtual. For example,
        // "AccountingRegister.Main.Balance" gets baseTable2 "AccountingRegister.Main", so the name
        // must contain ".". A full list passes begin, end and periodicity. A single list passes
        // only periodicity, and any other list leaves the parameters unset.
        if ((!dstTable.isVirtualTable) && srcTable.params != null) {
            dstTable.isVirtualTable = true;
            dstTable.baseTable2 = tableName.substring(0, tableName.lastIndexOf("."));

            if (isFullParameterList(srcTable.params)) {
                applyParameters(dstTable, true, true, true, false);
            } else if (isSingleParameterList(srcTable.params)) {
                applyParameters(dstTable, false, false, true, false);
            }
        }

        for (TableV2.Field srcField : srcTable.fields) {

            // Depends on isVirtualTable being set above. The same system names stay as ordinary
            // fields on non-virtual tables.
            if (srcField.mdClass == null //
                    && (DATA_VERSION_NAME.matchesExact(srcField.name) //
                    || (dstTable.isVirtualTable && SYSTEM_FIELD_NAMES.contains(srcField.name)))) { // Ignore virtual table service fields
                continue;
            }

            Field dstField = new Field();
            String role = "dimension";

            // A field typed only Null ends up with an empty list and is skipped below.
            List<String> types = StreamSupport.stream(srcField.type) //
                    .filter(t -> !t.equals("Null")) //
                    .collect(Collectors.toList());

            if (types.size() == 0) {
                continue;
            } else if (types.size() == 1) {
                String type = types.get(0);

                // A type such as "ValueStorage" or "ХранилищеЗначения" removes the field entirely.
                if (reservedNames.contains(type)) {
                    continue; // Remove fields to completely reserved types
                }

                // Only a single "number" type on an Attribute or Resource becomes a measure. Every
                // other field stays a dimension.
                if (type.equals("number") //
                        && srcField.mdClass != null //
                        && (srcField.mdClass.equals("Attribute") || srcField.mdClass.equals("Resource"))) {
                    role = "measure";
                }
            }

            dstField.synonym = srcField.presentation;
            dstField.role = role;
            // ["Boolean", "number"] becomes "boolean,number".
            dstField.type = joinTypes(types);

            // Bit 8 marks the start balance and bit 16 the end balance. If both bits are set,
            // "end" wins because it is checked second.
            if ((srcField.role & FLAG_8) != 0) {
                dstField.remains = "start";
            }
            if ((srcField.role & FLAG_16) != 0) {
                dstField.remains = "end";
            }

            // Keyed by source field name, so a source field named "guid" replaces the generated
            // guid field.
            dstTable.fields.put(srcField.name, dstField);
        }

        if (srcTable.enumValues != null) {
            // LinkedHashMap keeps the enumeration values in source order.
            dstTable.variants = new LinkedHashMap<>();
            for (MetaBaseV2 enumValue : srcTable.enumValues) {
                dstTable.variants.put(enumValue.name, enumValue.presentation);
            }
        }

        // For a tabular section "Prices" under "Catalog.Goods", the key is "Catalog.Goods.Prices".
        // The metadata path inserts the localized tabular-section term between the two names. This
        // overwrites any key built by the suffix step.
        if (parentName != null) {
            dstTable.metadata = parentName + "." + tabularSectionTerm.getLocalized() + "." + srcTable.name;
            tableName = parentName + "." + srcTable.name;
        }

        // With parent synonym "Goods" and synonym "Prices", the result is "Goods.Prices".
        if (parentSynonym != null) {
            dstTable.synonym = parentSynonym + "." + dstTable.synonym;
        }

        // A later table with the same key replaces this one.
        source.tables.put(tableName, dstTable);

        // Children receive this table's final key and synonym, so deeper levels chain, for example
        // "A.B.C".
        if (srcTable.tables != null) {
            for (TableV2 innertable : srcTable.tables) {
                convertTable(innertable, source, tableName, dstTable.synonym);
            }
        }
    }

    /**
     * The three terms must appear in exactly this order in the first three positions. Any further
     * parameters are ignored.
     */
    private boolean isFullParameterList(List<TableV2.Param> params) {
        if (params.size() < 3) {
            return false;
        }
        if (!beginOfPeriodTerm.matchesExact(params.get(0).name)) {
            return false;
        }
        if (!endOfPeriodTerm.matchesExact(params.get(1).name)) {
            return false;
        }
        if (!periodicityTerm.matchesExact(params.get(2).name)) {
            return false;
        }
        return true;
    }

    /**
     * Only the first parameter is inspected. A list that starts with begin of period never passes
     * this check.
     */
    private boolean isSingleParameterList(List<TableV2.Param> params) {
        if (params.size() < 1) {
            return false;
        }
        return endOfPeriodTerm.matchesExact(params.get(0).name) || periodTerm.matchesExact(params.get(0).name);
    }

    private void applyExtensionParameters(Table table) {
        // The virtual table id selects the parameter set, together with the localized period name.
        table.parameters = TableParameter.createParametersByExtension(table.virtualTableType, periodTerm.getLocalized());
    }

    private void applyParameters(Table table, boolean beginOfPeriod, boolean endOfPeriod, boolean periodicity, boolean period) {
        table.parameters = TableParameter.getParameters(beginOfPeriod, endOfPeriod, periodicity, period, periodTerm.getLocalized());
    }

    private String joinTypes(List<String> types) {
        return String.join(",", StreamSupport.stream(types) //
                .map(type -> mapTypeName(type)) //
                .collect(Collectors.toList()));
    }

    /**
     * Returns the input itself when no mapping exists.
     */
    private String mapTypeName(String type) {
        String mapped = typeNameMap.get(type);
        if (mapped != null) {
            return mapped;
        }
        return type;
    }

    private void addBothNames(Set<String> set, BilingualTerm name) {
        set.add(name.getEnglishName());
        set.add(name.getRussianName());
    }

    /**
     * Appends the table name to the synonyms of tables whose synonyms coincide.
     */
    private void disambiguateSynonyms(Source source) {
        // Sentinel marking a synonym whose first holder has already been suffixed. Any other
        // stored value is the first entry with that synonym.
        Object ignore = new Object();
        HashMap<String, Object> synonyms = new HashMap<>();

        BiConsumer<Table, String> appendSynonymSuffix = new BiConsumer<Table, String>() {
            @Override
            public void accept(Table table, String name) {
                table.synonym = table.synonym + " (" + name + ")";
            }
        };

        // Two tables "Catalog.Goods" and "Document.Goods" with synonym "Goods" become "Goods
        // (Catalog.Goods)" and "Goods (Document.Goods)". Any third one is suffixed on arrival. The
        // new synonyms are not compared again.
        for (Map.Entry<String, Table> entry : source.tables.entrySet()) {
            Object otp = synonyms.get(entry.getValue().synonym);

            if (otp == null) {
                synonyms.put(entry.getValue().synonym, entry);
            } else if (otp == ignore) {
                appendSynonymSuffix.accept(entry.getValue(), entry.getKey());
            } else {
                @SuppressWarnings("unchecked")
                Map.Entry<String, Table> first = (Map.Entry<String, Table>) otp;
                appendSynonymSuffix.accept(first.getValue(), first.getKey());
                // This must run before the next line, while the entry still holds the shared
                // synonym. Otherwise the sentinel would be stored under the suffixed text, and a
                // third duplicate would suffix the first entry a second time.
                synonyms.put(entry.getValue().synonym, ignore);
                appendSynonymSuffix.accept(entry.getValue(), entry.getKey());
            }
        }
    }
}
