/*
 * Read-only view of a broker queue: its name, routing keys and four boolean flags.
 */
package com.dralevel.common.broker.client.core.queue;

import java.util.List;

public interface MessageQueue {
    String getName();

    List<String> getRoutingKeys();

    boolean isAutoDeleted();

    boolean isDurable();

    boolean isExclusive();

    boolean isRecoverable();
}
