/*
 * Base type for subscription bindings. It holds the list of exchange-to-queues groups that every
 * binding kind shares, and leaves the message processor and the visitor dispatch to subclasses.
 */
package com.dralevel.common.broker.client.core.bindings;

import com.dralevel.common.broker.client.core.processor.AbstractMessageProcessor;

import java.util.List;

public abstract class AbstractSubscriptionBinding {
    private final List<ExchangeWithQueues> exchangeWithQueues;

    public AbstractSubscriptionBinding(List<ExchangeWithQueues> exchangeWithQueues) {
        this.exchangeWithQueues = exchangeWithQueues;
    }

    public List<ExchangeWithQueues> getExchangeWithQueues() {
        return exchangeWithQueues;
    }

    public abstract AbstractMessageProcessor getMessageProcessor();

    /**
     * Double dispatch: each subclass calls the visitor overload for its own type.
     */
    public abstract <T> T accept(SubscriptionBindingVisitor<T> visitor);
}
