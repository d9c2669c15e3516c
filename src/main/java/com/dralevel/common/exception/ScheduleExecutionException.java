package com.dralevel.common.exception;

import java.util.Locale;
import java.util.Map;

/**
 * Thrown by a schedule handler whose execution failed, with the failure's description.
 */
public class ScheduleExecutionException extends Exception {

  private static final long serialVersionUID = 1L;

  private final Map<Locale, String> description;

  public ScheduleExecutionException(final Map<Locale, String> description) {
    // The message is the map's text form; a null description gives the message "null".
    super(String.valueOf(description));
    this.description = description;
  }

  /**
   * @return Description of the failure by language.
   */
  public Map<Locale, String> describeFailure() {
    return description;
  }
}
