/*
 * Carries JWT issuing settings: issuer, signing algorithm, key information, recipients, user
 * property and lifetime, bound to JSON by fixed property names. The creator fills in HS256, NAME
 * and 86400 when the algorithm, user property or lifetime is absent, and keeps issuer, key
 * information and recipients as given. Only keyInformation and recipients can be reassigned after
 * construction; JwtSettingsMerger uses those setters to encrypt or clear the key and to reset
 * recipients on copies.
 */
package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.auth.api.JwtToken;
import com.e1c.g5rt.ans.core.designtime.common.DisableProguard;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@DisableProguard
public class JwtSettingsDto {

    private final static String ISSUER_PROP_NAME = "issuer";
    private final static String SIGN_ALGORITHM_PROP_NAME = "signAlgorithm";
    private final static String KEY_INFORMATION_PROP_NAME = "keyInformation";
    private final static String RECIPIENTS_PROP_NAME = "recipients";
    private final static String USER_PROPERTY_PROP_NAME = "userProperty";
    private final static String LIFE_TIME_PROP_NAME = "lifeTime";

    private final static Integer DEFAULT_LIFE_TIME = 86400;

    private final String issuer;
    private final JwtToken.SignatureAlgorithm signAlgorithm;
    /**
     * Not final so that a copy can have it replaced or set to null; with NON_NULL, a null key is
     * left out of the JSON.
     */
    private String keyInformation;
    private List<String> recipients;
    private final JwtToken.UserProperty userProperty;
    private final Integer lifeTime;

    @JsonCreator
    public JwtSettingsDto(
        @JsonProperty(ISSUER_PROP_NAME) @Nonnull String issuer,
        @JsonProperty(SIGN_ALGORITHM_PROP_NAME) @Nullable JwtToken.SignatureAlgorithm signAlgorithm,
        @JsonProperty(KEY_INFORMATION_PROP_NAME) @Nonnull String keyInformation,
        @JsonProperty(RECIPIENTS_PROP_NAME) @Nonnull List<String> recipients,
        @JsonProperty(USER_PROPERTY_PROP_NAME) @Nullable JwtToken.UserProperty userProperty,
        @JsonProperty(LIFE_TIME_PROP_NAME) @Nullable Integer lifeTime
    ) {
        this.issuer = issuer;
        // Defaults apply only to null inputs, so JSON without signAlgorithm yields HS256, while
        // lifeTime 3600 keeps 3600.
        this.signAlgorithm = signAlgorithm == null ? JwtToken.SignatureAlgorithm.HS256 : signAlgorithm;
        this.keyInformation = keyInformation;
        // Stored as given; a missing recipients property is not replaced by an empty list.
        this.recipients = recipients;
        this.userProperty = userProperty == null ? JwtToken.UserProperty.NAME : userProperty;
        this.lifeTime = lifeTime == null ? DEFAULT_LIFE_TIME : lifeTime;
    }

    @JsonGetter(ISSUER_PROP_NAME)
    public String getIssuer() {
        return issuer;
    }

    @JsonGetter(SIGN_ALGORITHM_PROP_NAME)
    public JwtToken.SignatureAlgorithm getSignAlgorithm() {
        return signAlgorithm;
    }

    @JsonGetter(KEY_INFORMATION_PROP_NAME)
    public String getKeyInformation() {
        return keyInformation;
    }

    public void setKeyInformation(String keyInformation) {
        this.keyInformation = keyInformation;
    }

    @JsonGetter(RECIPIENTS_PROP_NAME)
    public List<String> getRecipients() {
        return recipients;
    }

    /**
     * Replaces the list reference and leaves the previous list untouched.
     */
    public void setRecipients(List<String> recipients) {
        this.recipients = recipients;
    }

    @JsonGetter(USER_PROPERTY_PROP_NAME)
    public JwtToken.UserProperty getUserProperty() {
        return userProperty;
    }

    @JsonGetter(LIFE_TIME_PROP_NAME)
    public Integer getLifeTime() {
        return lifeTime;
    }
}
