package com.dralevel.common.json.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON helpers.
 */
public final class JsonHelper {

    /**
     * The one shared mapper.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Private so the class is never instantiated; use MAPPER directly.
     */
    private JsonHelper() {
    }
}
