package com.dralevel.common.entities.schedule.repetition;

import java.time.temporal.ChronoUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * How often a schedule repeats, e.g. every 2 DAYS.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Repetition {

    /**
     * Number of units between two executions.
     */
    private int interval;

    /**
     * Unit of the interval.
     */
    private ChronoUnit unit;
}
