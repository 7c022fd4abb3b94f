package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nullable;

/**
 * Merges and sanitizes ConnectionSettingsDto objects.
 */
public class ConnectionSettingsMerger extends DtoTransformer<ConnectionSettingsDto> {

    /**
     * Returns a copy of {@code settings} whose JWT settings are merged with the JWT settings
     * of {@code overrides} by {@link JwtSettingsMerger#merge(JwtSettingsDto, JwtSettingsDto)}.
     *
     * @param settings the base settings to copy values from
     * @param overrides the settings supplying the JWT settings to merge with; may be {@code null}
     * @return a new {@link ConnectionSettingsDto} containing the merged result
     */
    @Override
    public ConnectionSettingsDto merge(ConnectionSettingsDto settings, @Nullable ConnectionSettingsDto overrides) {
        // The copy goes through JSON, so the defaults of ConnectionSettingsDto apply and appUrl is
        // lost, since no creator parameter takes it.
        var mergedObj = copyViaJson(settings, ConnectionSettingsDto.class);
        // Only jwtSettings come from overrides; all other fields stay those of settings.
        JwtSettingsDto mergedJwtSettings = new JwtSettingsMerger().merge(
                mergedObj.getJwtSettings(),
                overrides != null ? overrides.getJwtSettings() : null
        );
        mergedObj.setJwtSettings(mergedJwtSettings);
        return mergedObj;
    }

    /**
     * Returns a sanitized copy of the given {@link ConnectionSettingsDto}.
     *
     * <p>
     * The method performs a deep copy by serializing and deserializing the object via Jackson,
     * then strips sensitive information such as cryptographic keys using {@link JwtSettingsMerger#strip(JwtSettingsDto)}.
     * </p>
     *
     * @param settings the original {@link ConnectionSettingsDto} to sanitize; may be {@code null}
     * @return a sanitized copy of the provided {@link ConnectionSettingsDto}, or {@code null} if {@code settings} is {@code null}
     * @throws RuntimeException if Jackson serialization or deserialization fails
     */
    @Nullable
    public ConnectionSettingsDto sanitize(@Nullable ConnectionSettingsDto settings) {
        if (settings == null) {
            return null;
        }
        // appUrl is lost in this copy as well, so it is never present in the result.
        var mergedObj = copyViaJson(settings, ConnectionSettingsDto.class);
        JwtSettingsDto mergedJwtSettings = new JwtSettingsMerger().strip(mergedObj.getJwtSettings());
        mergedObj.setJwtSettings(mergedJwtSettings);
        return mergedObj;
    }

    /**
     * Normalizing here means sanitizing, so keyInformation is always stripped.
     */
    @Override
    public @Nullable ConnectionSettingsDto normalize(@Nullable ConnectionSettingsDto value) {
        return sanitize(value);
    }
}
