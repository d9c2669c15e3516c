package com.dralevel.common.entities;

import java.util.UUID;

/**
 * Options of a data request.
 */
public class DataRequestOptions {

    /**
     * @return A new random non-negative request ID.
     */
    public static long generateID() {
        // Masking the sign bit makes every ID zero or positive.
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    }
}
