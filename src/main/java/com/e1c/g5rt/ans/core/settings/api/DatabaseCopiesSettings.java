/*
 * Holds a schema's copies-use mode, required data relevance and relevance time, read from and
 * written to JSON under fixed property names. Instances are immutable: toSendToPlatform builds an
 * adjusted instance instead of changing this one, and toJSON renders whichever instance it is
 * called on.
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.e1c.g5rt.ans.core.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@DisableProguard
public final class DatabaseCopiesSettings {
    private final static String DATABASE_COPIES_USE_PROP_NAME = "databaseCopiesUse";
    private final static String REQUIRED_DATA_RELEVANCE_PROP_NAME = "requiredDataRelevance";
    private final static String REQUIRED_DATA_RELEVANCE_TIME_PROP_NAME = "requiredDataRelevanceTime";

    private final AuthType databaseCopiesUse;
    private final RequiredDataRelevance requiredDataRelevance;
    private final RequiredDataRelevanceTime requiredDataRelevanceTime;

    /**
     * Defaults used when a schema carries no copies settings: AUTO, ANY and a relevance time of
     * 2592000 seconds.
     */
    public DatabaseCopiesSettings() {
        this.databaseCopiesUse = AuthType.AUTO;
        this.requiredDataRelevance = RequiredDataRelevance.ANY;
        this.requiredDataRelevanceTime = new RequiredDataRelevanceTime();
    }

    /**
     * Jackson path; unlike the no-argument constructor it supplies no defaults and stores the
     * arguments as given.
     */
    @JsonCreator
    public DatabaseCopiesSettings(
            @JsonProperty(DATABASE_COPIES_USE_PROP_NAME) @Nonnull AuthType databaseCopiesUse,
            @JsonProperty(REQUIRED_DATA_RELEVANCE_PROP_NAME) @Nonnull RequiredDataRelevance requiredDataRelevance,
            @JsonProperty(REQUIRED_DATA_RELEVANCE_TIME_PROP_NAME) @Nonnull RequiredDataRelevanceTime requiredDataRelevanceTime
    ) {
        this.databaseCopiesUse = databaseCopiesUse;
        this.requiredDataRelevance = requiredDataRelevance;
        this.requiredDataRelevanceTime = requiredDataRelevanceTime;
    }

    @JsonGetter(DATABASE_COPIES_USE_PROP_NAME)
    public AuthType getDatabaseCopiesUse() {
        return databaseCopiesUse;
    }

    @JsonGetter(REQUIRED_DATA_RELEVANCE_PROP_NAME)
    public RequiredDataRelevance getRequiredDataRelevance() {
        return requiredDataRelevance;
    }

    @JsonGetter(REQUIRED_DATA_RELEVANCE_TIME_PROP_NAME)
    public RequiredDataRelevanceTime getRequiredDataRelevanceTime() {
        return requiredDataRelevanceTime;
    }

    @JsonIgnore
    public DatabaseCopiesSettings toSendToPlatform() {
        RequiredDataRelevance dataRelevance = requiredDataRelevance;
        RequiredDataRelevanceTime dataRelevanceTime = requiredDataRelevanceTime;
        // AUTO relevance is resolved before sending. For example, AUTO with a DATE time becomes
        // ANY with SECONDS and 2592000, while RELEVANT or ANY keep both fields unchanged;
        // databaseCopiesUse passes through in every case.
        if (requiredDataRelevance == RequiredDataRelevance.AUTO) {
            dataRelevance = RequiredDataRelevance.ANY;
            dataRelevanceTime = requiredDataRelevanceTime.defaultObject();
        }

        return new DatabaseCopiesSettings(databaseCopiesUse, dataRelevance, dataRelevanceTime);
    }

    /**
     * Call this on the result of toSendToPlatform to get the adjusted values in the output.
     */
    public String toJSON() {
        return JsonUtils.toJson(this);
    }
}
