/*
 * Upgrades the JSON data of stored objects step by step, from the version saved with the object to
 * the target version listed for its type. migrate parses the data property, migrateType dispatches
 * on the type to a private routine, and each routine applies consecutive steps (1 to 2, 2 to 3 and
 * so on) that edit the shared map in place; migrate writes the map back only when the routine
 * reports success. Some steps also change the object's links or properties directly. The injected
 * storage and selector factory serve only the dashboard widget step.
 */
package com.e1c.g5rt.ans.core.storage.treesql.migration;

import static com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType.ADDITIONAL_DATASOURCE;
import static com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType.CHART;
import static com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType.DASHBOARD;
import static com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType.USER;
import static com.e1c.g5rt.ans.core.storage.treesql.migration.ObjectType.USER_FIELD;

import com.e1c.g5rt.ans.core.storage.api.SelectorFactory;
import com.e1c.g5rt.ans.core.storage.api.Storage;
import com.e1c.g5rt.ans.core.storage.api.StorageObject;
import com.e1c.g5rt.ans.core.storage.treesql.migration.systemMaps.SystemWorldMap;
import com.e1c.g5rt.ans.core.storage.treesql.migration.widgetLinkMigrator.WidgetLinkMigrator;
import com.e1c.g5rt.ans.core.utils.JsonUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

public class StorageObjectMigrator implements ObjectMigrator {
    private final Storage baseStorage;
    private final SelectorFactory selectorFactory;
    /**
     * Target version per type, held in an immutable Map.of; types not listed resolve to version 1
     * through getVersion, so migrateType has nothing to do for them.
     */
    private final Map<ObjectType, Integer> versionByType = Map.of(
            USER, 2,
            ADDITIONAL_DATASOURCE, 2,
            CHART, 5,
            DASHBOARD, 3,
            USER_FIELD, 2
    );

    /**
     * The storage is bound under the name BaseStorage; both dependencies are kept only to build a
     * WidgetLinkMigrator during dashboard migration.
     */
    @Inject
    public StorageObjectMigrator(@Named("BaseStorage") Storage baseStorage, SelectorFactory selectorFactory) {
        this.baseStorage = baseStorage;
        this.selectorFactory = selectorFactory;
    }

    /**
     * The version argument is the object's saved version. Returns false, leaving data untouched,
     * when the type is unknown, there is no data property, the object is already current, or the
     * routine reports failure; otherwise the edited map is serialized back into data. The map is
     * parsed fresh on each call, so edits a routine makes before returning false are discarded,
     * while changes made directly to links or properties stay.
     */
    public boolean migrate(StorageObject object, int version) {
        ObjectType objType = ObjectType.fromType(object.getProperty("type"));
        if (objType == null) return false;

        String data = object.getProperty("data");
        if (data == null) {
            return false;
        }
        Map<String, Object> dataMap = JsonUtils.fromString(data, HashMap.class);
        boolean migrated = migrateType(objType, object, dataMap, version, getVersion(objType));
        if (migrated) {
            object.setProperty("data", JsonUtils.toJson(dataMap));
            return true;
        }
        return false;
    }

    /**
     * Throws when the saved version is newer than maxVersion and returns false when they are
     * equal; otherwise the type's routine runs every step from version up to maxVersion. For
     * example a chart saved at version 3 with maxVersion 5 runs the 3-to-4 and 4-to-5 steps. Types
     * without a routine return false.
     */
    public boolean migrateType(ObjectType objType, StorageObject object, Map<String, Object> dataMap, int version, int maxVersion) {
        if (version > maxVersion)
            throw new RuntimeException(MessageFormat.format(
                    "Object version ''{0}'' for ''{1}'' is too new for this version of analytics", version, objType.toString()));

        if (version == maxVersion || objType == null) return false;

        if (objType.equals(USER)) {
            return migrateUser(object, dataMap, version, maxVersion);
        } else if (objType.equals(ADDITIONAL_DATASOURCE)) {
            return migrateAdditionalDataSource(dataMap, version, maxVersion);
        } else if (objType.equals(CHART)){
            return migrateChart(object, dataMap, version, maxVersion);
        } else if (objType.equals(DASHBOARD)) {
            return migrateDashboard(object, dataMap, version, maxVersion);
        } else if (objType.equals(USER_FIELD)) {
            return migrateUserField(object, version, maxVersion);
        }

        return false;
    }

    /**
     * Null or unlisted types count as version 1.
     */
    public int getVersion(ObjectType type) {
        if (type == null) return 1;

        Integer version = versionByType.get(type);
        return version != null ? version : 1;
    }

    /**
     * Reports one entry per ObjectType, keyed by its string name, so unlisted types appear with
     * version 1.
     */
    public Map<String, Integer> getVersions() {
        Map<String, Integer> result = new HashMap<>();
        for (ObjectType objectType: ObjectType.values()) {
            result.put(objectType.toString(), getVersion(objectType));
        }
        return result;
    }

    /**
     * Only the 1-to-2 step exists. Reaching the end check with version still below maxVersion
     * means no step covers the gap, which is reported with IllegalStateException; every per-type
     * routine below closes with the same check.
     */
    private boolean migrateUser(StorageObject object, Map<String, Object> data, int version, int maxVersion) {
        if (version == 1 && maxVersion > 1) {
            replaceMarkerMapIds(object, data);
            version = 2;
        }

        if (version == maxVersion) {
            return true;
        }

        throw new IllegalStateException();
    }

    /**
     * Objects without markerMapIds are left as they are; otherwise the stored id list and the
     * object's links get the same normalization.
     */
    private void replaceMarkerMapIds(StorageObject object, Map<String, Object> data) {
        List<String> oldIds = (List<String>) data.get("markerMapIds");
        if (oldIds == null) return;

        data.put("markerMapIds", normalizeMapIds(oldIds));
        object.setLinks(normalizeMapIds(object.getLinks()));
    }

    /**
     * Drops old system map ids, adds the current system map id and removes duplicates through a
     * set, so the result holds SystemWorldMap.ID exactly once and the original order is not
     * guaranteed. For example a list of an old system id, m1 and m1 becomes m1 plus
     * SystemWorldMap.ID.
     */
    private List<String> normalizeMapIds(Collection<String> oldIds) {
        Set<String> newIds = oldIds.stream()
                .filter(id -> !SystemWorldMap.isOldSystemMapId(id))
                .collect(Collectors.toSet());
        newIds.add(SystemWorldMap.ID);
        return new ArrayList<>(newIds);
    }

    /**
     * Step 1 to 2 reshapes layouts; step 2 to 3 rewrites widgets and turns visualFilters into
     * controls. The helpers' return values are ignored, so a dashboard lacking the expected keys
     * still advances.
     */
    @SuppressWarnings("unchecked")
    private boolean migrateDashboard(StorageObject object, Map<String, Object> data, int version, int maxVersion) {
        if (version == 1 && maxVersion > 1) {
            migrateDashboardLayouts(data);
            version = 2;
        }
        if (version == 2 && maxVersion > 2) {
            migrateWidgets(data, object.getLinks());
            renameVisualFilterExpressions(data);
            version = 3;
        }

        if (version == maxVersion) {
            return true;
        }
        throw new IllegalStateException();
    }

    /**
     * Keeps only the lg layout, stores it under desktop and sets activeEditLayout to desktop; the
     * clear discards every other layout key. Returns false without changes when layouts or its lg
     * entry is missing.
     */
    @SuppressWarnings("unchecked")
    private boolean migrateDashboardLayouts(Map<String, Object> dashboard) {
        Map<String, List<Map<String, Object>>> layouts = (Map<String, List<Map<String, Object>>>) dashboard.get("layouts");
        if (layouts == null) {
            return false;
        }
        List<Map<String, Object>> lgLayout = layouts.get("lg");
        if (lgLayout == null) {
            return false;
        }
        layouts.clear();
        dashboard.put("activeEditLayout", "desktop");
        layouts.put("desktop", lgLayout);
        return true;
    }

    /**
     * Removing visualFilters before writing controls means the dashboard never holds both keys;
     * each filter's fieldExpression key is renamed to expression.
     */
    @SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
    private void renameVisualFilterExpressions(Map<String, Object> dashboard) {
        List<Map<String, Object>> visualFilters = (List<Map<String, Object>>) dashboard.remove("visualFilters");
        if (visualFilters == null) {
            return;
        }
        visualFilters.forEach(filter -> filter.put("expression", filter.remove("fieldExpression")));
        dashboard.put("controls", visualFilters);
    }

    /**
     * One WidgetLinkMigrator is created per call and reused for every widget; links is the
     * object's own link set, handed to rewriteUrl for each widget that carries a link map.
     */
    @SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
    private void migrateWidgets(Map<String, Object> dashboard, Set<String> links) {
        WidgetLinkMigrator widgetLinkMigrator = new WidgetLinkMigrator(baseStorage, selectorFactory);
        if (dashboard.containsKey("widgets")) {
            List<Map<String, Object>> widgets = (List<Map<String, Object>>) dashboard.get("widgets");
            widgets.forEach(widget -> {
                // Type mapping: upload becomes image, editor becomes text with its text converted
                // and the found widgets stored under links, chart and visualFilter stay, and
                // anything else, including a missing type, becomes chart.
                String type = (String) widget.get("type");
                if ("upload".equals(type)) {
                    widget.put("type", "image");
                } else if ("editor".equals(type)) {
                    widget.put("type", "text");

                    WidgetLinkMigrator.MigrationResult migrationResult = widgetLinkMigrator.convert((String) widget.get("text"));
                    widget.put("text", migrationResult.getText());
                    widget.put("links", migrationResult.getWidgets());
                } else if (!("chart".equals(type) || "visualFilter".equals(type))) {
                    widget.put("type", "chart");
                }
                // These editor-state flags are dropped from every widget whatever its type.
                widget.remove("editable");
                widget.remove("dataSourceWasOpened");
                widget.remove("calculatingFontSize");
                widget.remove("fileWizardWasOpened");
                Map<String, Object> link = ((Map<String, Object>)widget.get("link"));
                if (link != null) {
                    widgetLinkMigrator.rewriteUrl(link, links);
                }
            });
            dashboard.put("widgets", widgets);
        }
        // In every layout each item loses its size limits minH, maxH, minW and maxW.
        if (dashboard.containsKey("layouts")) {
            ((Map<String, List<Map<String, Object>>>) dashboard.get("layouts"))
                    .forEach((layoutName, layout) -> layout.forEach(widget -> {
                        widget.remove("minH");
                        widget.remove("maxH");
                        widget.remove("minW");
                        widget.remove("maxW");
                    }));
        }
    }

    /**
     * Four steps run in order from the saved version, each re-reading state; a missing state
     * returns false, so migrate keeps the old data. Step 1 to 2 re-keys virtual fields, 2 to 3
     * merges the field lists into fields, 3 to 4 adds color roles, 4 to 5 fixes the map id and
     * rebuilds parameters. Helper results are ignored, so a step whose inner keys are absent still
     * counts as done.
     */
    private boolean migrateChart(StorageObject object, Map<String, Object> data, int version, int maxVersion) {
        if (version == 1 && maxVersion > 1) {
            Map<String, Object> state = (Map<String, Object>) data.get("state");
            if (state == null) {
                return false;
            }
            migrateVirtualFields(state);
            version = 2;
        }
        if (version == 2 && maxVersion > 2) {
            Map<String, Object> state = (Map<String, Object>) data.get("state");
            if (state == null) {
                return false;
            }
            mergeChartFields(state);
            version = 3;
        }
        if (version == 3 && maxVersion > 3) {
            Map<String, Object> state = (Map<String, Object>) data.get("state");
            if (state == null) {
                return false;
            }
            migrateChartRoles(state);
            version = 4;
        }
        if (version == 4 && maxVersion > 4) {
            Map<String, Object> state = (Map<String, Object>) data.get("state");
            if (state == null) {
                return false;
            }
            migrateMarkerMap(object, state);
            migrateChartParameters(state);
            version = 5;
        }


        if (version == maxVersion) {
            return true;
        }

        throw new IllegalStateException();
    }

    /**
     * Перенос виртуальных полей в формат Chart v2
     */
    @SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored"})
    private boolean migrateVirtualFields(Map<String, Object> state) {
        List<Map<String, Object>> virtualFields = (List<Map<String, Object>>) state.get("virtualFields");

        // Any missing level on the path state, visualSettings, table, expandSettings returns false
        // with nothing changed and virtualFields kept; migrateChart ignores that result and still
        // advances the version.
        if (virtualFields == null) return false;
        Map<String, Object> visualSettings = (Map<String, Object>) state.get("visualSettings");
        if (visualSettings == null) return false;

        Map<String, Object> tableSettings = (Map<String, Object>) visualSettings.get("table");
        if (tableSettings == null) return false;
        Map<String, Map<String, Object>> expandSettings = (Map<String, Map<String, Object>>) tableSettings.get("expandSettings");
        if (expandSettings == null) return false;


        virtualFields.forEach(virtualField -> {
            String expression = (String) virtualField.get("expression");
            // The index is the expression's last character read as a single digit, and the new id
            // is groupId, then >virtual>, then that index: groupId g1 with an expression ending in
            // 2 gives g1>virtual>2.
            int index = Integer.parseInt(expression.substring(expression.length() - 1));

            StringBuilder newIdBuilder = new StringBuilder();
            newIdBuilder.append(virtualField.get("groupId"))
                    .append(">virtual>")
                    .append(index);
            String newId = newIdBuilder.toString();
            String oldId = (String) virtualField.get("id");

            // The field's own expand setting is re-keyed first, then every valuesObject entry
            // inside every expand setting is moved from the old id to the new one.
            Map<String, Object> oldExpandSetting = expandSettings.get(oldId);
            if (oldExpandSetting != null) {
                expandSettings.remove(oldId);
                expandSettings.put(newId, oldExpandSetting);
            }

            expandSettings.forEach((groupId, expandSetting) -> {
                Map<String, Map<String, Object>> valuesObject = (Map<String, Map<String, Object>>) expandSetting.get("valuesObject");
                if (valuesObject == null) return;

                valuesObject.forEach((s, stringObjectMap) -> {
                    if (!stringObjectMap.containsKey(oldId))return;

                    Object oldExpand = stringObjectMap.get(oldId);
                    stringObjectMap.remove(oldId);
                    stringObjectMap.put(newId, oldExpand);

                });
            });
        });

        // Removed only after every virtual field id has been moved.
        state.remove("virtualFields");

        return true;
    }

    /**
     * Перенос полей в формат Chart v3
     */
    @SuppressWarnings("unchecked")
    private boolean mergeChartFields(Map<String, Object> state) {
        // Missing lists count as empty, so a state with none of the four lists still gets an empty
        // fields list.
        List<Map<String, Object>> dimension = (List<Map<String, Object>>) state.get("dimensions");
        if (dimension == null) {
            dimension = new ArrayList<>();
        }

        List<Map<String, Object>> measure = (List<Map<String, Object>>) state.get("measures");
        if (measure == null) {
            measure = new ArrayList<>();
        }

        List<Map<String, Object>> colors = (List<Map<String, Object>>) state.get("colors");
        if (colors == null) {
            colors = new ArrayList<>();
        }

        List<Map<String, Object>> filters = (List<Map<String, Object>>) state.get("filters");
        if (filters == null) {
            filters = new ArrayList<>();
        }

        List<Map<String, Object>> newFields = new ArrayList<>();
        newFields.addAll(dimension);
        newFields.addAll(measure);
        newFields.addAll(colors);
        newFields.addAll(filters);
        // Sorts by order ascending; a field without order compares as greater, so it goes after
        // the ordered ones. For example a dimension with order 2 and a measure with order 1 come
        // out as measure, then dimension.
        newFields.sort((Map<String, Object> a, Map<String, Object> b) -> {
            Integer orderA = (Integer) a.get("order");
            if (orderA == null) {
                return 1;
            }
            Integer orderB = (Integer) b.get("order");
            if (orderB == null) {
                return -1;
            }

            return orderA - orderB;
        });

        // order serves only the sort and is removed; deleting the four source lists leaves fields
        // as the single field list.
        newFields.forEach(field -> field.remove("order"));
        state.put("fields", newFields);
        state.remove("dimensions");
        state.remove("measures");
        state.remove("colors");
        state.remove("filters");

        return true;
    }

    /**
     * Appends color to the role list of the given chart type when that list contains valueToFind;
     * nothing happens when the type is absent or lacks the value. For example line: [groups]
     * becomes line: [groups, color].
     */
    private void addColorRole(Map<String, List<String>> chartRoles, String type, String valueToFind) {
        if (chartRoles.containsKey(type)) {
            List<String> types = chartRoles.get(type);
            if (types.contains(valueToFind)) {
                types.add("color");
                chartRoles.put(type, types);
            }
        }
    }


    /**
     * Reads the fields list written by the 2-to-3 step and, for each field, adds color to the
     * per-chart-type roles (groups for line charts, grouping for bar charts) and to the general
     * role list when it holds groups or grouping. Each call appends again, so it relies on
     * migrateChart running it only at version 3.
     */
    @SuppressWarnings("unchecked")
    private boolean migrateChartRoles(Map<String, Object> state) {
        ArrayList<Map<String, Object>> fields = (ArrayList<Map<String, Object>>) state.get("fields");
        ArrayList<Map<String, Object>> newChart = new ArrayList<>();

        for (Map<String, Object> field : fields) {
            if (field.containsKey("chartRoles")) {
                Map<String, List<String>> newChartRoles = (Map<String, List<String>>) field.get("chartRoles");
                addColorRole(newChartRoles, "line", "groups");
                addColorRole(newChartRoles, "lineRel", "groups");
                addColorRole(newChartRoles, "barHor", "grouping");
                addColorRole(newChartRoles, "barHorRel", "grouping");
                addColorRole(newChartRoles, "barVert", "grouping");
                addColorRole(newChartRoles, "barVertRel", "grouping");
                field.put("chartRoles", newChartRoles);
            }
            if (field.containsKey("role")) {
                ArrayList<String> roles = (ArrayList<String>) field.get("role");
                if (roles.contains("groups") || roles.contains("grouping")) {
                    roles.add("color");
                    field.put("role", roles);
                }
            }
            newChart.add(field);
        }
        state.put("fields", newChart);
        return true;
    }

    /**
     * Перенос настроек карты и идентификатора системной карты
     */
    private void migrateMarkerMap(StorageObject object, Map<String, Object> state) {
        Map<String, Object> visualSettings = (Map<String, Object>) state.get("visualSettings");
        if (visualSettings == null) {
            return;
        }
        Map<String, Object> markerMapSettings = (Map<String, Object>) visualSettings.get("markerMap");
        if (markerMapSettings == null) {
            return;
        }
        // Only an old system map id is replaced, and the object's links are normalized at the same
        // time so they point to the current system map as well; any other map id keeps both its
        // setting and the links.
        if (markerMapSettings.containsKey("mapId") && SystemWorldMap.isOldSystemMapId((String) markerMapSettings.get("mapId"))) {
            markerMapSettings.put("mapId", SystemWorldMap.ID);
            object.setLinks(normalizeMapIds(object.getLinks()));
        }

    }


    /**
     * Rebuilds the parameter keys of a chart state: parameterSettings becomes parameters, each
     * with possibleValues keyed by generated names; visualFilters and visualParameters merge into
     * controls; cube and the old parameters move into dataSource; the default or chosen value of
     * each parameter goes to parameterValues. Order matters: the old parameters key is removed
     * into dataSource before the converted settings are written under the same key.
     */
    private void migrateChartParameters(Map<String, Object> state) {
        List<Map<String, Object>> oldParameters = (List<Map<String, Object>>) state.remove("parameterSettings");
        Map<String, Map<String, String>> newParametersMap = new HashMap<>();
        Map<String, Map<String, List<Map<String, Object>>>> newValuesMap = new HashMap<>();
        if (oldParameters != null) {
            oldParameters.forEach(parameter -> {
                String id = (String) parameter.get("name");
                String defaultValue = (String) parameter.get("defaultValue");

                // With no allowed values the parameter keeps its raw default as its only value and
                // gets no entry in newParametersMap, so a dropdown control for it finds no value
                // later.
                List<Map<String, String>> allowedValues = (List<Map<String, String>>) parameter.remove("allowedValues");
                if (allowedValues.isEmpty()) {
                    newValuesMap.put(id, Collections.singletonMap(
                            "values",
                            Collections.singletonList(Map.of("value", defaultValue))));
                    return;
                }

                boolean duplicatedId = false;
                Set<String> ids = new HashSet<>();
                List<Map<String, String>> newPossibleValues = new ArrayList<>();
                for (Map<String, String> value : allowedValues) {
                    String expression = value.get("value");
                    String synonym = value.get("title");
                    // A value's name comes from its title, or from its expression when the title
                    // is empty, in which case the expression also becomes the synonym; title Big
                    // cat gives the name BigCat.
                    String newId;
                    if ("".equals(synonym)) {
                        synonym = expression;
                        newId = toIdentifier(expression);
                    } else {
                        newId = toIdentifier(synonym);
                    }
                    // Records whether any two values of this parameter produced the same name.
                    duplicatedId |= ids.contains(newId);
                    ids.add(newId);

                    Map<String, String> newPossibleValue = new HashMap<>();
                    newPossibleValues.add(newPossibleValue);

                    newPossibleValue.put("expression", expression);
                    newPossibleValue.put("synonym", synonym);
                    newPossibleValue.put("name", newId);
                }
                // After any collision every name, not only the colliding ones, gets its list index
                // appended: titles Big cat and big cat both give BigCat, then become BigCat_0 and
                // BigCat_1.
                if (duplicatedId) {
                    for (int i = 0; i < newPossibleValues.size(); i++) {
                        Map<String, String> newPossibleValue = newPossibleValues.get(i);
                        newPossibleValue.put("name", String.format("%s_%d", newPossibleValue.get("name"), i));

                    }
                }
                // possibleValues maps each name to its expression and synonym, and newParameter
                // maps each expression back to its name, which lets the default and dropdown
                // selections be translated below.
                Map<String, Map<String, String>> possibleValues = new HashMap<>();
                Map<String, String> newParameter = new HashMap<>();
                newPossibleValues.forEach(value -> {
                    String newId = value.remove("name");
                    possibleValues.put(newId, value);
                    newParameter.put(value.get("expression"), newId);
                });
                newParametersMap.put(id, newParameter);

                // The default is translated from an expression to the name of the allowed value
                // with that expression; with no matching allowed value Map.get yields null.
                defaultValue = newParameter.get(defaultValue);
                parameter.put("defaultValue", defaultValue);

                newValuesMap.put(id, Collections.singletonMap(
                        "values",
                        Collections.singletonList(Collections.singletonMap("value", defaultValue))));

                parameter.put("possibleValues", possibleValues);
            });
        }
        // Filters become controls with fieldExpression renamed to expression, the same rename used
        // for dashboards.
        List<Map<String, Object>> oldVisualFilters = (List<Map<String, Object>>) state.remove("visualFilters");
        if (oldVisualFilters != null) {
            oldVisualFilters.forEach(field -> field.put("expression", field.remove("fieldExpression")));
        }

        // Each visual parameter is appended to the controls list as an active parameter control
        // whose expression is the parameter name; an empty list adds nothing.
        List<Map<String, Object>> oldVisualParameters = (List<Map<String, Object>>) state.remove("visualParameters");
        if (oldVisualParameters != null && !oldVisualParameters.isEmpty()) {
            if (oldVisualFilters == null) {
                oldVisualFilters = new ArrayList<>();
            }
            for (Map<String, Object> oldParam : oldVisualParameters) {
                String parameterName = (String) oldParam.remove("parameterName");
                oldVisualFilters.add(oldParam);
                oldParam.put("expression", parameterName);
                oldParam.put("isParameter", true);
                oldParam.put("isActive", true);

                String type = (String) oldParam.get("type");
                Object value = null;
                // The current value depends on the control type: input uses its stored value,
                // dropdown translates the first selected item's expression into the generated
                // name, and any other type is read as a Boolean and mapped to one of two fixed
                // strings.
                if (type.equals("input")) {
                    oldParam.remove("inputType");
                    value = oldParam.remove("value");
                } else if (type.equals("dropdown")) {
                    oldParam.remove("availableItems");
                    List<Map<String, Object>> selectedItems = (List<Map<String, Object>>) oldParam.remove("selectedItems");
                    if (!selectedItems.isEmpty()) {
                        String selected = (String) selectedItems.get(0).get("value");
                        Map<String, String> parameterValues = newParametersMap.get(parameterName);
                        if (parameterValues == null) {
                            value = null;
                        } else {
                            value = parameterValues.get(selected);
                        }
                    }
                } else {
                    Boolean bool = ((Boolean) oldParam.remove("value"));
                    value = bool ? "ДА" :"НЕТ";
                }
                // A value replaces the parameterValues entry only when that parameter already has
                // one, that is, it came from parameterSettings; values for any other parameter
                // name are dropped.
                if (value != null) {
                    if (newValuesMap.containsKey(parameterName)) {
                        newValuesMap.put(parameterName, Collections.singletonMap(
                                "values",
                                Collections.singletonList(Map.of("value", value))));
                    }
                }

            }

        }
        // dataSource is always written, with id taken from cube even when cube is absent.
        Object cubeName = state.remove("cube");
        Object cubeParameters = state.remove("parameters");
        Map<String, Object> dataSource = new HashMap<>();
        dataSource.put("id", cubeName);
        if (cubeParameters != null) {
            dataSource.put("parameters", cubeParameters);
        }
        state.put("dataSource", dataSource);

        if (oldParameters != null) {
            state.put("parameters", oldParameters);
        }
        if (oldVisualFilters != null) {
            state.put("controls", oldVisualFilters);
        }
        if (newValuesMap.size() > 0) {
            state.put("parameterValues", newValuesMap);
        }
        // Both renamed macro keys are written even when the old keys are absent.
        state.put("macros", state.remove("macroses"));
        state.put("globalMacroIds", state.remove("globalMacrosIds"));
    }

    /**
     * Builds an identifier: a leading digit gets an underscore prefix, whitespace is dropped and
     * capitalizes the next kept character, letters, digits and underscores are copied, and any
     * other character becomes an underscore; the first kept character is capitalized too. For
     * example 1st item-x gives _1stItem_x.
     */
    private static String toIdentifier(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 1);
        if (Character.isDigit(name.charAt(0))) sb.append('_');

        boolean nextUpper = true;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (Character.isLetterOrDigit(ch) || ch == '_') {
                if (nextUpper) {
                    sb.append(Character.toUpperCase(ch));
                    nextUpper = false;
                } else {
                    sb.append(ch);
                }
            } else if (Character.isWhitespace(ch)) {
                nextUpper = true;
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * States of the scanner in convertParameterSyntax: plain text, inside a double-quoted literal,
     * and reading a parameter name after an ampersand.
     */
    private enum ParseState { NONE, QUOTE, PARAM }

    /**
     * Unlike the other routines it reports true only when the query text actually changed, so a
     * query without ampersand parameters returns false and migrate leaves its data as is; a
     * missing query also returns false.
     */
    private boolean migrateAdditionalDataSource(Map<String, Object> dataMap, int version, int maxVersion) {
        boolean migrated = false;
        if (version == maxVersion) {
            return migrated;
        } else if (version > maxVersion) {
            throw new IllegalArgumentException();
        }
        if (version == 1) {
            String query = (String) dataMap.get("query");
            if (query == null) {
                return false;
            }
            String newQuery = convertParameterSyntax(query);
            if (!newQuery.equals(query)) {
                dataMap.put("query", newQuery);
                migrated = true;
            }

            version = 2;
            // если нужно мигрировать такой же тип на новую версию, делать это здесь

        }
        if (version == maxVersion) {
            return migrated;
        }
        throw new IllegalStateException();
    }

    /**
     * Rewrites each &name parameter outside double quotes and outside curly braces as {(name)},
     * turning dots in the name into underscores; quoted text and text inside braces, nested braces
     * included, is copied unchanged. For example SELECT &a.b FROM t becomes SELECT {(a_b)} FROM t,
     * while "&x" and {&x} stay as they are.
     */
    public static String convertParameterSyntax(String query) {
        ParseState state = ParseState.NONE;
        StringBuilder result = new StringBuilder();
        // the number of open curly braces seen so far
        int curly = 0;
        StringBuilder param = new StringBuilder();
        // Emits the collected name wrapped in {( and )} and clears the buffer for the next
        // parameter.
        Runnable writeParam = new Runnable() {
            @Override
            public void run() {
                result.append("{(");
                result.append(param.toString().replace(".", "_"));
                param.setLength(0);
                result.append(")}");
            }
        };

        char ch;
        for (int i = 0; i < query.length(); ++i) {
            ch = query.charAt(i);
            // The quote check comes first, so braces and ampersands inside a literal are ignored,
            // including a literal opened inside braces.
            if (state == ParseState.QUOTE) {
                if (ch == '"') state = ParseState.NONE;
            } else if (curly > 0) {
                if (ch == '"') state = ParseState.QUOTE;
                else if (ch == '}') --curly;
                else if (ch == '{') ++curly;
            } else if (state == ParseState.NONE) {
                if (ch == '"') {
                    state = ParseState.QUOTE;
                } else if (ch == '{') {
                    curly++;
                } else if (ch == '&') {
                    state = ParseState.PARAM;
                    continue; // will not copy the '&' to @result as intended
                }
            } else if (state == ParseState.PARAM) {
                if (!(Character.isLetterOrDigit(ch) || ch == '.' || ch == '_')) {
                    writeParam.run();
                    // Stepping back makes the loop handle the terminating character again in NONE
                    // state, so a quote, brace or another ampersand right after a name is still
                    // recognized.
                    --i; // write current char
                    state = ParseState.NONE;
                    continue; // will write the char to @result
                } else {
                    param.append(ch);
                    continue; // will not copy the character to @result as intended
                }
            }
            result.append(ch);
        }
        // A name running to the end of the query is flushed here, since no terminating character
        // triggered it.
        if (state == ParseState.PARAM) writeParam.run();

        return result.toString();
    }

    /**
     * The only step moves an object property rather than anything in the data map, which stays
     * untouched.
     */
    private boolean migrateUserField(StorageObject object, int version, int maxVersion) {
        if (version == 1 && maxVersion > 1) {
            renameCubeNameToDataSourceId(object);
            version = 2;
        }

        if (version == maxVersion) {
            return true;
        }

        throw new IllegalStateException();
    }

    private void renameCubeNameToDataSourceId(StorageObject object) {
        String cubeName = object.getProperty("cubeName");
        object.removeProperty("cubeName");
        object.setProperty("dataSourceId", cubeName);
    }

}
