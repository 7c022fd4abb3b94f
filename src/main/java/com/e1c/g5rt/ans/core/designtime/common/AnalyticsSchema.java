package com.e1c.g5rt.ans.core.designtime.common;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.misc.ShortNameUtil;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Views of the analytics storage and their fields; the tables are created by schema.sql next to this class.
 */
public final class AnalyticsSchema {
    /** Stored objects; any property that is not a field here goes to {@link #ANS_OBJ_STORAGE_PROPS_VIEW}. */
    public static final View ANS_OBJ_STORAGE_VIEW = new View("ANS_OBJ_STORAGE",
            "id", "type", "owner", "data", "deleteId", "dataVersion", "baseDataVersion");
    public static final View ANS_OBJ_STORAGE_PROPS_VIEW = new View("ANS_OBJ_STORAGE_PROPS",
            "id", "prop", "value");
    public static final View ANS_LINKS_VIEW = new View("ANS_LINKS",
            "fromId", "toId", "status", "linkType", "deleteId");
    public static final View ANS_RIGHTS_VIEW = new View("ANS_OBJ_RIGHTS",
            "objId", "rightType", "allowedId");

    private AnalyticsSchema() {
    }

    public static final class View {
        private final String name;
        private final List<Field> fields;

        private View(String name, String... fieldNames) {
            this.name = name;
            this.fields = Stream.of(fieldNames).map(fieldName -> new Field(ShortNameUtil.sysEnName(fieldName)))
                    .toList();
        }

        public String getName() {
            return name;
        }

        public List<Field> getFields() {
            return fields;
        }

        public Optional<Field> findField(ShortName name) {
            return fields.stream().filter(field -> field.getName().equals(name)).findFirst();
        }
    }

    public static final class Field {
        private final ShortName name;

        private Field(ShortName name) {
            this.name = name;
        }

        public ShortName getName() {
            return name;
        }
    }
}
