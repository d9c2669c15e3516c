/*
 * Enumerates notification actions and resolves a name to one of them without regard to case.
 */
package com.dralevel.common.broker.client.enums;

import java.util.Optional;
import java.util.stream.Stream;

public enum ActionType {

  CREATE,
  UPDATE,
  PATCH,
  DELETE,
  NOTIFICATION;

  /**
   * Gives empty for null or unknown names; "patch" gives PATCH.
   */
  public static Optional<ActionType> from(String type) {
    return Stream.of(ActionType.values())
            .filter(t -> t.name().equalsIgnoreCase(type))
            .findFirst();
  }

}
