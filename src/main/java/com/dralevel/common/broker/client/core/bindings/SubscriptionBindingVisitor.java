package com.dralevel.common.broker.client.core.bindings;

/**
 * One visit overload per binding kind; each binding's accept calls its own overload.
 */
public interface SubscriptionBindingVisitor<T> {
    T visit(ReplyingSubscriptionBinding binding);

    T visit(SubscriptionBinding binding);
}
