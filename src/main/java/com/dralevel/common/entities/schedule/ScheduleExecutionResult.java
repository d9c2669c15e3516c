package com.dralevel.common.entities.schedule;

import com.dralevel.common.enums.ExecutionResult;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Outcome of one schedule execution.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ScheduleExecutionResult {

    /**
     * Whether the execution succeeded.
     */
    private ExecutionResult result;

    /**
     * Description of the outcome by language.
     */
    private Map<Locale, String> description;
}
