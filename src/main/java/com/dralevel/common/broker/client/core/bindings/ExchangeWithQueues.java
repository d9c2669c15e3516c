/*
 * Pairs one exchange with the set of queues to bind to it; both are stored as given, so later
 * changes to that set show through this object.
 */
package com.dralevel.common.broker.client.core.bindings;

import com.dralevel.common.broker.client.core.exchanges.MessageExchange;
import com.dralevel.common.broker.client.core.queue.MessageQueue;

import java.util.Set;

public class ExchangeWithQueues {
    private final MessageExchange exchange;
    private final Set<MessageQueue> queues;

    public ExchangeWithQueues(MessageExchange exchange, Set<MessageQueue> queues) {
        this.exchange = exchange;
        this.queues = queues;
    }

    public MessageExchange getExchange() {
        return exchange;
    }

    public Set<MessageQueue> getQueues() {
        return queues;
    }
}
