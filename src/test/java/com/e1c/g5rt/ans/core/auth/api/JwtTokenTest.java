package com.e1c.g5rt.ans.core.auth.api;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.ans.core.settings.api.JwtSettingsDto;
import com.e1c.g5rt.ans.core.settings.internal.CryptoHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

class JwtTokenTest {
    private static String token(int lifeTime, JwtToken.UserProperty property) {
        AuthModel model = new AuthModel();
        model.userName = "admin";
        return new JwtToken(new JwtSettingsDto("ans", null, CryptoHelper.encrypt("secret"), List.of(), property, lifeTime),
                model).createToken();
    }

    @Test
    void tokenVerifiesWithItsKeyUntilItExpires() {
        String key = CryptoHelper.encrypt("secret");
        String token = token(600, null);
        assertDoesNotThrow(() -> JwtToken.verifyToken(token, key));
        String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        assertTrue(payload.contains("\"sub\":\"admin\"") && payload.contains("\"iss\":\"ans\""), payload);

        assertThrows(TokenInvalidException.class, () -> JwtToken.verifyToken(token, CryptoHelper.encrypt("other")));
        String[] parts = token.split("\\.");
        String forged = parts[0] + "." + JwtToken.base64UrlEncode(payload.replace("admin", "root").getBytes(StandardCharsets.UTF_8))
                + "." + parts[2];
        assertThrows(TokenInvalidException.class, () -> JwtToken.verifyToken(forged, key));
        assertThrows(TokenInvalidException.class, () -> JwtToken.verifyToken(token(0, null), key));
        assertThrows(IllegalStateException.class, () -> token(600, JwtToken.UserProperty.EMAIL));
    }
}
