package com.dralevel.common.entities.schedule;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * What a schedule executes and when it starts.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class BasicSchedule {

    /**
     * Type of the execution request, which selects its handler.
     */
    private String type;

    /**
     * Payload of the execution request.
     */
    private JsonNode payload;

    /**
     * First execution time, in milliseconds since the epoch.
     */
    private Long startTime;
}
