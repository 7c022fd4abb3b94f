package com.e1c.g5rt.ans.core.auth.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.ans.core.auth.api.AuthModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ExternalUserDtoTest {
    private static AuthModel modelOf(String userJson) throws Exception {
        AuthModel model = new AuthModel();
        model.adapterVersion = new ObjectMapper().readValue(userJson, ExternalUserDto.class).adapterVersionToInt();
        return model;
    }

    @Test
    void adapterVersionFoldsTwoDigitsPerPart() throws Exception {
        assertEquals(800, modelOf("{\"adapterVersion\":\"8.0\"}").adapterVersion);
        assertTrue(modelOf("{\"adapterVersion\":\"8.0\"}").checkAdapterVersion(800));
        assertFalse(modelOf("{\"adapterVersion\":\"7.93\"}").checkAdapterVersion(800));
        assertFalse(modelOf("{\"username\":\"u\"}").checkAdapterVersion(800));
    }
}
