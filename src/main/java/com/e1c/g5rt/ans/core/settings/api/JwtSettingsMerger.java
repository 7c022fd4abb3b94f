package com.e1c.g5rt.ans.core.settings.api;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.ans.core.settings.internal.CryptoHelper;

import java.util.ArrayList;

/**
 * Merges and sanitizes JwtSettingsDto objects.
 */
public class JwtSettingsMerger extends DtoTransformer<JwtSettingsDto> {

    /**
     * Returns a copy of {@code settings} merged with {@code overrides}.
     *
     * <p>
     * If base settings are {@code null}, the method returns {@code null}.
     * If {@code settings} has a non-empty {@code keyInformation}, it is encrypted using {@link CryptoHelper};
     * otherwise the {@code keyInformation} of {@code overrides} is used, or an empty string if {@code overrides} is {@code null}.
     * The {@code recipients} list is reset to an empty list.
     * </p>
     *
     * @param settings the base settings to copy values from
     * @param overrides the settings supplying the key information when {@code settings} has none; may be {@code null}
     * @return a new {@link JwtSettingsDto} containing the merged result, or {@code null} if {@code settings} is null
     */
    @Override
    @Nullable
    public JwtSettingsDto merge(@Nullable JwtSettingsDto settings, @Nullable JwtSettingsDto overrides) {
        if (settings == null) {
            return null;
        }

        JwtSettingsDto mergedJwtSettings = copyViaJson(settings, JwtSettingsDto.class);

        String keyInformation;
        String settingsKeyInfo = settings.getKeyInformation();
        // A non-empty key from settings is encrypted; otherwise the key from overrides is taken as
        // given, without a second encryption.
        if (settingsKeyInfo != null && !settingsKeyInfo.isEmpty()) {
            // Reads from settings rather than the copy; both hold the same value at this point.
            keyInformation = CryptoHelper.encrypt(settingsKeyInfo);
        } else {
            // With no overrides the key becomes "", and a null key in overrides stays null.
            keyInformation = overrides != null ? overrides.getKeyInformation() : "";
        }

        // Recipients are always cleared in the merged result, whatever either input held.
        mergedJwtSettings.setRecipients(new ArrayList<>());
        mergedJwtSettings.setKeyInformation(keyInformation);
        return mergedJwtSettings;
    }

    /**
     * Returns a sanitized copy of the given {@link JwtSettingsDto}.
     *
     * <p>
     * The method performs a deep copy by serializing and deserializing the object via Jackson,
     * then strips sensitive information such as cryptographic keys.
     * </p>
     *
     * @param settings the original {@link JwtSettingsDto} to sanitize; may be {@code null}
     * @return a sanitized copy of the provided {@link JwtSettingsDto}, or {@code null} if {@code settings} is {@code null}
     * @throws RuntimeException if Jackson serialization or deserialization fails
     */
    @Nullable
    public JwtSettingsDto strip(@Nullable JwtSettingsDto settings) {
        if (settings == null) {
            return null;
        }

        var mergedJwtSettings = copyViaJson(settings, JwtSettingsDto.class);
        // Setting null together with NON_NULL makes the key absent from the JSON output of the
        // copy.
        mergedJwtSettings.setKeyInformation(null);
        return mergedJwtSettings;
    }

    @Override
    public @Nullable JwtSettingsDto normalize(@Nullable JwtSettingsDto value) {
        return strip(value);
    }
}
