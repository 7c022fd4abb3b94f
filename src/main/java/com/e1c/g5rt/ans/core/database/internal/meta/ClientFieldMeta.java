/*
 * Builds the client-side field descriptions that ClientTableMeta serializes: one per source field,
 * generated hierarchy-level fields, and the extra fields of derived extension tables. The static
 * maps drive the extension step: for each extension kind they give the part terms added to every
 * measure, and for each part its synonym suffix and remains flag. Extension fields are made by
 * deep-copying a base field through a JSON round trip and renaming the copy. In accounting
 * registers the part goes before a debit or credit suffix. The strong marker is kept out of JSON
 * and is read only by isFieldNeedInExtensionTable to pick which base fields are copied.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@DisableProguard
public final class ClientFieldMeta {
    /**
     * Part terms per extension kind; each measure gets one field per part, so the slice kinds,
     * whose lists are empty, yield no measure fields at all.
     */
    public static final Map<String, List<String>> extensionFields = new HashMap<>() {{
        put("remains", List.of(
            TermRegistry.openingBalanceTerm.text(),
            TermRegistry.closingBalanceTerm.text(),
            TermRegistry.turnoverTerm.text(),
            TermRegistry.receiptMovementTerm.text(),
            TermRegistry.expenseMovementTerm.text()));
        put("turnover", List.of(TermRegistry.turnoverTerm.text()));
        put("slice_first", new ArrayList<>());
        put("slice_last", new ArrayList<>());
    }};

    /**
     * Accounting registers use the same kinds, but remains lists only the first three balance
     * parts.
     */
    public static final Map<String, List<String>> accountingExtensionFields = new HashMap<>() {{
        put("remains", List.of(
            TermRegistry.openingBalanceTerm.text(),
            TermRegistry.closingBalanceTerm.text(),
            TermRegistry.turnoverTerm.text()));
        put("turnover", List.of(TermRegistry.turnoverTerm.text()));
        put("slice_first", new ArrayList<>());
        put("slice_last", new ArrayList<>());
    }};

    /**
     * Synonym suffix per part; the two balance parts build theirs from two terms with the balance
     * term lower-cased, and the rest reuse their own text. Every part listed in the two maps above
     * is a key here.
     */
    public static final Map<String, String> extensionFieldSynonyms = new HashMap<>() {{
        put(TermRegistry.openingBalanceTerm.text(),
            String.format("%s %s", TermRegistry.openingTerm.text(), TermRegistry.balanceTerm.text().toLowerCase()));
        put(TermRegistry.closingBalanceTerm.text(),
            String.format("%s %s", TermRegistry.closingTerm.text(), TermRegistry.balanceTerm.text().toLowerCase()));
        put(TermRegistry.turnoverTerm.text(), TermRegistry.turnoverTerm.text());
        put(TermRegistry.receiptMovementTerm.text(), TermRegistry.receiptMovementTerm.text());
        put(TermRegistry.expenseMovementTerm.text(), TermRegistry.expenseMovementTerm.text());
    }};

    /**
     * Only the opening and closing balance parts carry a remains flag; any other part looks up
     * null, which the NON_NULL rule then drops from JSON.
     */
    public static final Map<String, String> extensionFieldRemainsFlag = new HashMap<>() {{
        put(TermRegistry.openingBalanceTerm.text(), "start");
        put(TermRegistry.closingBalanceTerm.text(), "end");
    }};

    public String name;
    public String synonym;
    public String table;
    public String sourceTable;
    public String role;
    public String type;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer hierarchyLevel;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String nextHierarchyField;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isNextFieldInHierarchy;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String remains;

    /**
     * Kept out of JSON, so clone() never carries it: copies have strong null, and only fields
     * built by create() hold a value.
     */
    @JsonIgnore
    private String strong;

    /**
     * Copies one source field; the hierarchy members are set to null so they are left out of the
     * JSON, and synonym falls back to the name through firstNonEmpty.
     */
    public static ClientFieldMeta create(SchemaId schemaId, String tableName, Field field) {
        ClientFieldMeta metadata = new ClientFieldMeta();

        metadata.name = field.name();
        metadata.synonym = DataUtils.firstNonEmpty(field.synonym(), metadata.name);
        metadata.table = tableName;
        metadata.sourceTable = tableName;
        metadata.role = field.role();
        metadata.type = schemaId.qualify(field.type());
        metadata.hierarchyLevel = null;
        metadata.nextHierarchyField = null;
        metadata.isNextFieldInHierarchy = null;
        metadata.remains = field.remains;
        metadata.strong = Objects.nonNull(field.strong) ? field.strong.jsonValue : null;

        return metadata;
    }

    /**
     * Builds count chained level fields typed with the table itself. For count 3 they are named
     * hierarchyTerm plus 1, 2 and 3; levels 1 and 2 point to the next level with the flag true,
     * and level 3 points to the ref term with the flag false. A count of 0 or less gives an empty
     * list.
     */
    public static List<ClientFieldMeta> createHierarchyFields(String tableName, int count) {
        List<ClientFieldMeta> hierarchyFields = new ArrayList<>();
        String hierarchyTerm = TermRegistry.hierarchyTerm.text();

        for (int i = 1; i <= count; i++) {
            ClientFieldMeta metadata = new ClientFieldMeta();

            String fieldName = hierarchyTerm.concat(String.valueOf(i));
            metadata.name = fieldName;
            metadata.synonym = fieldName;
            metadata.table = tableName;
            metadata.sourceTable = tableName;
            metadata.role = "dimension";
            metadata.type = tableName;
            metadata.hierarchyLevel = i;
            metadata.nextHierarchyField = i == count
                ? TermRegistry.refTerm.text()
                : hierarchyTerm.concat(String.valueOf(i + 1));
            metadata.isNextFieldInHierarchy = i != count;

            hierarchyFields.add(metadata);
        }

        return hierarchyFields;
    }

    /**
     * Deep copy through a JSON string, so only serialized members survive; a serialization failure
     * is rethrown unchecked.
     */
    public static ClientFieldMeta clone(ClientFieldMeta field) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(
                objectMapper.writeValueAsString(field),
                ClientFieldMeta.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A field goes to extension tables when its strong value is true or extensiononly, or when it
     * is the period field, whatever its strong value.
     */
    public static boolean isFieldNeedInExtensionTable(ClientFieldMeta field) {
        return Objects.equals(field.strong, "true")
            || Objects.equals(field.strong, "extensiononly")
            || Objects.equals(field.name, TermRegistry.periodTerm.text());
    }

    /**
     * Clones the dimension. In accounting registers a name ending in the debit suffix has every
     * occurrence of that suffix removed and its synonym reset to the new name, while
     * credit-suffixed names stay as they are.
     */
    public static ClientFieldMeta createExtensionDimension(ClientFieldMeta field, boolean isAccountingRegisterType) {
        var clonedField = ClientFieldMeta.clone(field);
        if (isAccountingRegisterType) {
            boolean hasDebitSuffix = isDebitField(field.name);
            if (hasDebitSuffix) {
                clonedField.name = clonedField.name.replace("\u0414\u0442", "");
                clonedField.synonym = clonedField.name;
            }
        }
        return clonedField;
    }

    /**
     * Names the measure copy for one part. In accounting registers a name P plus a debit or credit
     * suffix S becomes P, then the part, then S; otherwise the part is appended to the whole name.
     * partField must be a key of extensionFieldSynonyms. The synonym gets a space and the part's
     * suffix unless that suffix is empty, and remains becomes start, end or null.
     */
    public static ClientFieldMeta createExtensionMeasure(ClientFieldMeta field, String partField, boolean isAccountingRegisterType) {
        String fieldName = field.name;
        boolean hasDebitSuffix = isDebitField(fieldName);
        boolean hasCreditSuffix = isCreditField(fieldName);

        String extensionFieldName;
        if ((hasCreditSuffix || hasDebitSuffix) && isAccountingRegisterType) {
            // the part goes before the two-letter debit/credit suffix
            int suffixStart = fieldName.length() - 2;
            String part1 = fieldName.substring(0, suffixStart);
            String part2 = fieldName.substring(suffixStart);
            extensionFieldName = String.format("%s%s%s", part1, partField, part2);
        } else {
            extensionFieldName = String.format("%s%s", fieldName, partField);
        }

        String synonymSuffix = extensionFieldSynonyms.get(partField);
        String extensionFieldSynonym = String.format("%s%s", field.synonym, synonymSuffix.isEmpty() ? "" : " " + synonymSuffix);

        String extensionFieldRemains = extensionFieldRemainsFlag.get(partField);

        var extensionField = ClientFieldMeta.clone(field);
        extensionField.name = extensionFieldName;
        extensionField.synonym = extensionFieldSynonym;
        extensionField.remains = extensionFieldRemains;
        return extensionField;
    }

    private static boolean isDebitField(String fieldName) {
        return fieldName.endsWith("\u0414\u0442");
    }

    private static boolean isCreditField(String fieldName) {
        return fieldName.endsWith("\u041a\u0442");
    }
}
