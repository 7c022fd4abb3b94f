/*
 * Groups reference keys of the form schema@refId by schema, and builds those keys for the given
 * parts.
 */
package com.e1c.g5rt.ans.core.database.http;

import com.e1c.g5rt.ans.core.database.api.SchemaId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class ReferenceIndex {

    public enum FailureReason {
        OUTDATED,
        TIMEOUT,
    }

    private final Map<SchemaId, List<String>> referencesBySchema = new HashMap<>();

    public static String makeKey(SchemaId schemaId, String refId) {
        // Joins the schema id's string form, "@" and refId; for example, the parts s1 and abc give
        // s1@abc.
        return String.format("%s%s%s", schemaId.toString(), "@", refId);
    }

    public ReferenceIndex(List<String> referecnes) {
        for (String reference : referecnes) {
            String[] parts = reference.split("@");

            // Splitting on "@" must give exactly two parts, so a key with no "@" or with extra "@"
            // characters is silently dropped.
            if (parts.length != 2) continue;

            SchemaId schemaId = SchemaId.of(parts[0]);
            String refId = parts[1];

            // Ref ids keep their input order within each schema, and duplicates are kept.
            referencesBySchema.putIfAbsent(schemaId, new ArrayList<>());
            referencesBySchema.get(schemaId).add(refId);
        }
    }

    /**
     * Passes the schema along with its whole map entry. The iteration follows HashMap order, which
     * is unspecified.
     */
    public void forEachEntry(BiConsumer<SchemaId, Map.Entry<SchemaId, List<String>>> action) {
        for (Map.Entry<SchemaId, List<String>> entry : referencesBySchema.entrySet()) {
            action.accept(entry.getKey(), entry);
        }
    }
}
