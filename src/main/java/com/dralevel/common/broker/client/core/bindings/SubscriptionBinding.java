/*
 * Describes a one-way subscription: exchange-to-queue groups, a message processor, and handlers
 * that consume messages without replying. A builder collects groups through a nested
 * ExchangeWithQueuesBuilder, whose build() appends the group and returns the outer builder for
 * chaining. Queues come either as ready MessageQueue objects or from a QueueSubscription, which is
 * adapted into a private SubscribedQueue. Handlers built from a lambda run only for messages whose
 * type passes a predicate. build() passes the builder's own list and set to the binding without
 * copying them.
 */
package com.dralevel.common.broker.client.core.bindings;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.exchanges.MessageExchange;
import com.dralevel.common.broker.client.core.handler.MessageHandler;
import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.queue.AbstractMessageQueue;
import com.dralevel.common.broker.client.core.queue.MessageQueue;
import com.dralevel.common.broker.client.core.uni.QueueSubscription;
import com.dralevel.common.broker.client.dto.BrokerMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.validation.constraints.NotNull;

public class SubscriptionBinding extends AbstractSubscriptionBinding {
    private final Set<MessageHandler<? extends BrokerMessage>> handlers;
    private final MessageProcessor<? extends BrokerMessage> processor;

    public static SubscriptionBindingBuilder builder() {
        return new SubscriptionBindingBuilder();
    }

    private SubscriptionBinding(
            @NotNull List<ExchangeWithQueues> exchangeWithQueues,
            @NotNull Set<MessageHandler<? extends BrokerMessage>> handlers,
            @NotNull MessageProcessor<? extends BrokerMessage> processor
    ) {
        super(exchangeWithQueues);
        this.handlers = handlers;
        this.processor = processor;
    }

    @Override
    public MessageProcessor<?> getMessageProcessor() {
        return processor;
    }

    @Override
    public <T> T accept(SubscriptionBindingVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public Set<MessageHandler<? extends BrokerMessage>> getHandlers() {
        return handlers;
    }

    public MessageProcessor<? extends BrokerMessage> getProcessor() {
        return processor;
    }

    public static final class SubscriptionBindingBuilder {
        private final List<ExchangeWithQueues> exchangeWithQueues = new ArrayList<>();
        private final Set<MessageHandler<? extends BrokerMessage>> handlers = new HashSet<>();
        private MessageProcessor<? extends BrokerMessage> processor;

        public ExchangeWithQueuesBuilder exchange(MessageExchange exchange) {
            return new ExchangeWithQueuesBuilder().exchange(exchange);
        }

        public ExchangeWithQueuesBuilder queues(Set<MessageQueue> queues) {
            return new ExchangeWithQueuesBuilder().queues(queues);
        }

        public ExchangeWithQueuesBuilder queue(MessageQueue queue) {
            return new ExchangeWithQueuesBuilder().queue(queue);
        }

        /**
         * Starts a new group whose first queue is built from the subscription's settings.
         */
        public ExchangeWithQueuesBuilder queueSubscription(QueueSubscription queueSubscription) {
            return new ExchangeWithQueuesBuilder().queueSubscription(queueSubscription);
        }

        /**
         * A later call replaces the earlier processor; if it is never called, the binding holds
         * null.
         */
        public SubscriptionBindingBuilder processor(MessageProcessor<? extends BrokerMessage> processor) {
            this.processor = processor;
            return this;
        }

        /**
         * Adds to the handlers collected so far, so repeated calls accumulate rather than replace.
         */
        public SubscriptionBindingBuilder handlers(Set<MessageHandler<? extends BrokerMessage>> handlers) {
            this.handlers.addAll(handlers);
            return this;
        }

        public <T extends BrokerMessage> SubscriptionBindingBuilder handler(
                Class<T> tClass,
                BiConsumer<MessageBrokerSender, T> messageHandler,
                Predicate<String> typeCheck
        ) {
            // A null predicate or class fails at registration instead of at first delivery;
            // messageHandler is not checked.
            Objects.requireNonNull(typeCheck);
            Objects.requireNonNull(tClass);
            // Anonymous handlers have identity equality, so registering the same lambda twice
            // gives two entries.
            handlers.add(new MessageHandler<T>() {
                @Override
                public void handle(MessageBrokerSender brokerSender, T message) {
                    // Messages whose type fails the predicate are skipped silently: with
                    // "ORDER"::equals, a message of type "REFUND" never reaches messageHandler.
                    if (typeCheck.test(message.getType())) {
                        messageHandler.accept(brokerSender, message);
                    }
                }

                @Override
                public Class<T> getClazz() {
                    return tClass;
                }
            });
            return this;
        }

        public SubscriptionBinding build() {
            return new SubscriptionBinding(exchangeWithQueues, handlers, processor);
        }

        /**
         * An inner rather than static class, so build() can reach the enclosing builder's group
         * list.
         */
        public final class ExchangeWithQueuesBuilder {
            private MessageExchange exchange;
            private final Set<MessageQueue> queues = new HashSet<>();

            public ExchangeWithQueuesBuilder exchange(MessageExchange exchange) {
                this.exchange = exchange;
                return this;
            }

            public ExchangeWithQueuesBuilder queues(Set<MessageQueue> queues) {
                // Merges into this group's own set; queues equal under MessageQueue's equals are
                // kept once.
                this.queues.addAll(queues);
                return this;
            }

            public ExchangeWithQueuesBuilder queue(MessageQueue queue) {
                queues.add(queue);
                return this;
            }

            public ExchangeWithQueuesBuilder queueSubscription(QueueSubscription queueSubscription) {
                // Copies the subscription's name, flags and routing keys into a new queue object
                // when it is added.
                queues.add(SubscribedQueue.from(queueSubscription));
                return this;
            }

            public SubscriptionBindingBuilder build() {
                // The exchange is null if it was never set; it is stored as is.
                SubscriptionBindingBuilder.this.exchangeWithQueues
                        .add(new ExchangeWithQueues(exchange, queues));
                return SubscriptionBindingBuilder.this;
            }
        }
    }

    /**
     * Adapts a QueueSubscription to the queue type bindings hold; it is private, so only
     * queueSubscription creates it.
     */
    private static class SubscribedQueue extends AbstractMessageQueue {
        public static SubscribedQueue from(QueueSubscription subscription) {
            return new SubscribedQueue(subscription);
        }

        private SubscribedQueue(QueueSubscription subscription) {
            super(
                    subscription.getQueueName(),
                    subscription.isAutoDeleted(),
                    subscription.isDurable(),
                    subscription.isExclusive(),
                    subscription.isRecoverable(),
                    subscription.getRoutingKeys()
            );
        }
    }
}
