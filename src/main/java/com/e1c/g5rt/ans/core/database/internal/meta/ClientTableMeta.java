/*
 * Describes one table for the client, built either from a source Table or as an extension table
 * derived from an already built ClientTableMeta. The first constructor qualifies names through the
 * SchemaId and fills fields from the source fields plus generated hierarchy fields. It points the
 * query at the base table or the table itself. The second constructor names the derived table with
 * a bar-joined kind, takes kind-specific parameters, and builds its fields by copying selected
 * base fields through ClientFieldMeta. getTableExtensions lists the extension kinds for a source
 * table, and null members are left out of JSON.
 */
package com.e1c.g5rt.ans.core.database.internal.meta;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.ans.core.database.internal.adapters.platform.TermRegistry;
import com.e1c.g5rt.ans.core.database.meta.DatabaseType;
import com.e1c.g5rt.ans.core.database.meta.Field;
import com.e1c.g5rt.ans.core.database.meta.Table;
import com.e1c.g5rt.ans.core.database.meta.TableParameter;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.utils.DataUtils;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@DisableProguard
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ClientTableMeta {
    public final String id;
    /**
     * Fixed values written for every table.
     */
    public final String owner = "system";
    public final String ownerName = "system";
    public final String dataVersion = "1";
    public final String baseDataVersion = "1";
    public final String domainType = "table";
    public final String name;
    public final String synonym;
    public final String type;
    public final SchemaId schemaId;
    public final String extension;
    /**
     * NON_DEFAULT drops false from JSON, so only virtual tables show this flag.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public final boolean isVirtualTable;
    public final String virtualTableType;
    public final String baseTable;
    public final String metadata;
    public final Map<String, String> variants;
    public final List<TableParameter> parameters;
    public final boolean isHierarchy;
    public final String representation;
    public final int depth;
    public final int count;
    public final Map<String, ClientFieldMeta> fields;
    public final DSQuery dsQuery;

    @DisableProguard
    private final class DSQuery {
        public String type = "system";
        public String from;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public Map<String, Object> params;

        public DSQuery(String from, @Nullable String extension) {
            this.from = from;
            if (Objects.nonNull(extension)) {
                this.params = new HashMap<>() {{
                    put("extension", extension);
                }};
            }
        }
    }

    /**
     * A null depth or record count becomes 0, and a positive depth marks the table hierarchical
     * and adds that many level fields. extension repeats virtualTableType, and the query source is
     * the base table when firstNonEmpty picks it, otherwise the table's own name. schemaId is
     * assigned before createFields, which reads it.
     */
    public ClientTableMeta(SchemaId schemaId, Table table) {
        this.id = schemaId.qualify(table.name());
        this.name = this.id;
        this.synonym = table.synonym();
        this.type = getTableType(table);
        this.schemaId = schemaId;
        this.baseTable = schemaId.qualify(table.baseTable);
        this.representation = table.representation;
        this.depth = Objects.nonNull(table.depth) ? table.depth.intValue() : 0;
        this.count = Objects.nonNull(table.recordCount) ? table.recordCount.intValue() : 0;
        this.isHierarchy = this.depth > 0;
        this.metadata = schemaId.qualify(DataUtils.firstNonEmpty(table.metadata, table.baseTable));
        this.variants = table.variants;
        this.parameters = table.parameters;
        this.extension = table.virtualTableType;
        this.virtualTableType = table.virtualTableType;
        this.isVirtualTable = table.isVirtualTable;
        this.dsQuery = new DSQuery(DataUtils.firstNonEmpty(this.baseTable, this.name), this.virtualTableType);
        this.fields = createFields(this.id, table.fields().values(), this.depth);
    }

    /**
     * Name and synonym are joined to the kind with a bar; for example, a synonym S and kind
     * turnover give S, a bar, then the turnovers term text. translateExtension runs before the
     * fields are built and throws on any kind other than remains, turnover, slice_first and
     * slice_last. extension is set before getParametersForExtensionTable, which reads it. Such a
     * table is always virtual, never hierarchical, and has no variants.
     */
    public ClientTableMeta(ClientTableMeta baseTable, String extension) {
        this.schemaId = baseTable.schemaId;
        this.name = this.schemaId.qualify(createName(baseTable.name, extension));
        this.synonym = createName(baseTable.synonym, translateExtension(extension));
        this.id = this.name;
        this.type = baseTable.type;
        this.baseTable = schemaId.qualify(baseTable.name);
        this.extension = extension;
        this.metadata = schemaId.qualify(DataUtils.firstNonEmpty(baseTable.metadata, this.baseTable));
        this.parameters = getParametersForExtensionTable();
        this.representation = baseTable.representation;
        this.depth = baseTable.depth;
        this.count = baseTable.count;
        this.variants = null;
        this.isHierarchy = false;
        this.virtualTableType = null;
        this.isVirtualTable = true;
        this.dsQuery = new DSQuery(this.baseTable, this.extension);
        this.fields = createFieldsForExtensionTable(baseTable, extension);
    }

    /**
     * Keeps source order in a LinkedHashMap keyed by name, so a duplicate name keeps the later
     * field; hierarchy fields come last and replace any source field of the same name.
     */
    private Map<String, ClientFieldMeta> createFields(String tableName, Collection<Field> fields, int levelCount) {
        Map<String, ClientFieldMeta> clientFields = new LinkedHashMap<>();

        for (Field field : fields) {
            ClientFieldMeta metadata = ClientFieldMeta.create(this.schemaId, tableName, field);
            clientFields.put(metadata.name, metadata);
        }

        if (levelCount > 0) {
            List<ClientFieldMeta> hierarchyFields = ClientFieldMeta.createHierarchyFields(tableName, levelCount);
            hierarchyFields.forEach(field -> {
                clientFields.put(field.name, field);
            });
        }

        return clientFields;
    }

    /**
     * Only fields passing isFieldNeedInExtensionTable are copied: dimensions once, measures once
     * per part of the kind, and fields with any other role are dropped. For remains a measure
     * becomes five fields on other registers and three on an accounting register; slice kinds copy
     * no measures.
     */
    private Map<String, ClientFieldMeta> createFieldsForExtensionTable(ClientTableMeta baseTable, String extension) {
        Map<String, ClientFieldMeta> extensionFields = new LinkedHashMap<>();
        for (var baseField : baseTable.fields.values()) {
            if (!ClientFieldMeta.isFieldNeedInExtensionTable(baseField)) continue;

            boolean isAccountingRegisterType = Objects.equals(baseTable.type, MetadataKind.AccountingRegister.toString());

            if (Objects.equals(baseField.role, "dimension")) {
                var dimension = ClientFieldMeta.createExtensionDimension(baseField, isAccountingRegisterType);
                extensionFields.put(dimension.name, dimension);

            } else if (Objects.equals(baseField.role, "measure")) {
                var partExtensionFields = isAccountingRegisterType
                    ? ClientFieldMeta.accountingExtensionFields.get(extension)
                    : ClientFieldMeta.extensionFields.get(extension);

                for (var partField : partExtensionFields) {
                    var extensionMeasureField = ClientFieldMeta.createExtensionMeasure(baseField, partField, isAccountingRegisterType);
                    extensionFields.put(extensionMeasureField.name, extensionMeasureField);
                }
            }
        }
        return extensionFields;
    }

    private List<TableParameter> getParametersForExtensionTable() {
        return TableParameter.createParametersByExtension(extension, TermRegistry.periodTerm.text());
    }

    private String createName(String name, String extension) {
        return String.format("%s|%s", name, extension);
    }

    private String translateExtension(String extension) {
        return switch (extension) {
            case "remains" -> TermRegistry.balanceAndTurnoversTerm.text();
            case "turnover" -> TermRegistry.turnoversTerm.text();
            case "slice_first" -> TermRegistry.sliceFirstTerm.text();
            case "slice_last" -> TermRegistry.sliceLastTerm.text();
            default -> throw new RuntimeException("Unknown table extension");
        };
    }

    /**
     * Returns no kinds when the table has no extension. The info kind becomes both slice kinds,
     * but only when a period field exists, and any other kind is returned as it is.
     */
    public static List<String> getTableExtensions(Table table) {
        List<String> extensions = new ArrayList<>();

        if (Objects.isNull(table.extension)) {
            return extensions;
        }

        if (Objects.equals(table.extension, "info")) {
            if (table.fields.containsKey(TermRegistry.periodTerm.text())) {
                extensions.addAll(List.of("slice_first", "slice_last"));
            }
        } else {
            extensions.add(table.extension);
        }

        return extensions;
    }

    /**
     * Tables with a non-empty query, and tables whose owner is G5, get the user kind. Others take
     * the name before the first dot, e.g. Catalog.Items gives Catalog, and a name without a dot is
     * used whole.
     */
    private String getTableType(Table table) {
        String typeName;
        if ((Objects.nonNull(table.query()) && !table.query().isEmpty())
            || table.owner().type == DatabaseType.G5) {
            typeName = TermRegistry.userTerm.text();
        } else {
            typeName = table.name().split("\\.")[0];
        }
        return MetadataKind.fromName(typeName).toString();
    }
}
