/*
 * Holds one auth session's state: the injected principal, the auth source mode, a
 * connection-manager flag and one AuthModel per schema. Auth counts as enabled when the mode is
 * HTTP_API or G5_QUERIES, or when any model is stored. SessionInfo is rebuilt from the models on
 * each call, so adding or removing a model changes it at once.
 */
package com.e1c.g5rt.ans.core.auth.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.auth.api.AuthManager;
import com.e1c.g5rt.ans.core.auth.api.AuthModel;
import com.e1c.g5rt.ans.core.database.api.SchemaId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.BuiltinPrincipals;
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

public class AuthSessionStore implements AuthManager {

    private final IPrincipal principal;
    private AuthSource mode = AuthSource.ANON;
    private boolean connectionManagerMode = false;

    /**
     * Keyed by schema, so it holds at most one model per schema. Being a HashMap, it does not
     * iterate in insertion order.
     */
    private final Map<SchemaId, AuthModel> modelsBySchema;

    @Inject
    public AuthSessionStore(IPrincipal principal) {
        this.principal = principal;
        this.modelsBySchema = new HashMap<>();
    }

    @Override
    public boolean isEnabled() {
        return this.mode == AuthSource.HTTP_API || this.mode == AuthSource.G5_QUERIES || !this.modelsBySchema.isEmpty();
    }

    @Override
    public boolean isAllowedForSchema(SchemaId schemaId) {
        return this.modelsBySchema.containsKey(schemaId);
    }

    @Override
    public boolean isV8Session() {
        return this.getSessionInfo().schemaId != null;
    }

    @Override
    public void addModel(AuthModel model) {
        // A second model with the same schemaId replaces the first.
        this.modelsBySchema.put(model.schemaId, model);
    }

    @Nullable
    @Override
    public AuthModel findModel(SchemaId schemaId) {
        return this.modelsBySchema.get(schemaId);
    }

    @Override
    public List<AuthModel> getModels() {
        // Returns a copy, so callers can change the list without touching the map.
        return new ArrayList<>(this.modelsBySchema.values());
    }

    @Override
    public boolean isAdminMode() {
        // HTTP_API mode grants admin with no model at all. Otherwise admin comes from the selected
        // user-provider model.
        return this.mode == AuthSource.HTTP_API || this.getSessionInfo().isAdmin;
    }

    @Override
    public boolean isRequestAllowed() {
        // Allowed only for a non-null, non-anonymous principal whose identity comes from the
        // "user_tokens" accounts service. The null checks run first, so identity() is never
        // dereferenced when it is absent.
        return (this.principal != null
                && !this.principal.equals(BuiltinPrincipals.anonymous())
                && this.principal.identity() != null
                && this.principal.identity().accountsService().equals("user_tokens")
        );
    }

    @Override
    public SessionInfo getSessionInfo() {
        if (!isEnabled()) {
            return SessionInfo.empty();
        }
        // With several isUserProvider models, the HashMap's iteration order decides which one is
        // picked.
        final Optional<AuthModel> modelResult = this.getModels().stream().filter(m -> m.isUserProvider).findFirst();
        if (modelResult.isEmpty()) {
            return SessionInfo.empty();
        }

        AuthModel model = modelResult.get();
        return new SessionInfo(
                model.schemaId,
                model.isAdmin,
                model.noWebClient,
                model.userId,
                model.v8SessionId,
                model.userName);
    }


    @Override
    public AuthSource getAuthSource() {
        return this.mode;
    }

    @Override
    public void setAuthSource(AuthSource authSource) {
        this.mode = authSource;
    }

    @Override
    public void enableG5Queries(boolean connectionManagerMode) {
        this.mode = AuthSource.G5_QUERIES;
        this.connectionManagerMode = connectionManagerMode;
    }

    @Override
    public boolean isConnectionManagerMode() {
        return this.connectionManagerMode;
    }

    /**
     * Only the models are dropped; mode and connectionManagerMode stay, so isEnabled can still
     * return true afterwards.
     */
    @Override
    public void clear() {
        this.modelsBySchema.clear();
    }

    @Override
    public void removeSchema(SchemaId schemaId) {
        this.modelsBySchema.remove(schemaId);
    }

}
