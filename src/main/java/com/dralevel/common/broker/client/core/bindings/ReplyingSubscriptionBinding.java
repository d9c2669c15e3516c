/*
 * Describes a request-reply subscription: exchange-to-queue groups, one reply processor, and
 * handlers that turn an incoming message into an outgoing reply. A builder gathers groups through
 * a nested ExchangeWithQueuesBuilder; that builder's build() appends its group and returns the
 * outer builder, so calls chain group after group. Handlers are made from a message class, a set
 * of message types and a function that gets the MessageBrokerSender. build() passes the builder's
 * own list and set to the binding without copying them.
 */
package com.dralevel.common.broker.client.core.bindings;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.exchanges.MessageExchange;
import com.dralevel.common.broker.client.core.handler.ReplyingMessageHandler;
import com.dralevel.common.broker.client.core.processor.ReplyingMessageProcessor;
import com.dralevel.common.broker.client.core.queue.MessageQueue;
import com.dralevel.common.broker.client.dto.BrokerMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

public class ReplyingSubscriptionBinding extends AbstractSubscriptionBinding {
    private final ReplyingMessageProcessor<?, ?> messageProcessor;
    /**
     * Handlers have identity equality, so the set never merges two registrations, even of the same
     * function.
     */
    private final Set<ReplyingMessageHandler<?, ?>> handlers;

    public static ReplyingSubscriptionBindingBuilder builder() {
        return new ReplyingSubscriptionBindingBuilder();
    }

    private ReplyingSubscriptionBinding(
            List<ExchangeWithQueues> exchangeWithQueues,
            ReplyingMessageProcessor<?, ?> messageProcessor,
            Set<ReplyingMessageHandler<?, ?>> handlers
    ) {
        super(exchangeWithQueues);
        this.messageProcessor = messageProcessor;
        this.handlers = handlers;
    }

    @Override
    public ReplyingMessageProcessor<?, ?> getMessageProcessor() {
        return messageProcessor;
    }

    @Override
    public <T> T accept(SubscriptionBindingVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public Set<ReplyingMessageHandler<?, ?>> getHandlers() {
        return handlers;
    }

    public static class ReplyingSubscriptionBindingBuilder {
        private final List<ExchangeWithQueues> exchangeWithQueues = new ArrayList<>();
        private final Set<ReplyingMessageHandler<?, ?>> handlers = new HashSet<>();
        private ReplyingMessageProcessor<?, ?> messageProcessor;

        /**
         * Each call starts a new group, which joins the binding only when its own build() is
         * called; a group left unbuilt is dropped.
         */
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
         * Calling this again replaces the earlier processor; if it is never called, the binding
         * holds null.
         */
        public ReplyingSubscriptionBindingBuilder messageProcessor(ReplyingMessageProcessor<?, ?> messageProcessor) {
            this.messageProcessor = messageProcessor;
            return this;
        }

        public <IncomingMessage extends BrokerMessage, OutgoingMessage extends BrokerMessage>
        ReplyingSubscriptionBindingBuilder handler(
                Class<IncomingMessage> messageClass,
                Set<String> messageTypes,
                BiFunction<MessageBrokerSender, IncomingMessage, OutgoingMessage> handler
        ) {
            // The anonymous handler simply exposes the given class and types and forwards handle
            // to the function; no type filtering happens here.
            handlers.add(new ReplyingMessageHandler<IncomingMessage, OutgoingMessage>() {
                @Override
                public Class<IncomingMessage> messageClass() {
                    return messageClass;
                }

                @Override
                public Set<String> messageTypes() {
                    return messageTypes;
                }

                @Override
                public OutgoingMessage handle(MessageBrokerSender brokerSender, IncomingMessage message) {
                    return handler.apply(brokerSender, message);
                }
            });
            return this;
        }

        public ReplyingSubscriptionBinding build() {
            // Builds with whatever has been collected; there is no check for a missing processor,
            // an empty group list or empty handlers.
            return new ReplyingSubscriptionBinding(exchangeWithQueues, messageProcessor, handlers);
        }

        /**
         * An inner rather than static class, so build() can reach the enclosing builder's group
         * list.
         */
        public final class ExchangeWithQueuesBuilder {
            private MessageExchange exchange;
            /**
             * Each group gets its own fresh set, so queues added to one group never leak into
             * another.
             */
            private final Set<MessageQueue> queues = new HashSet<>();

            public ExchangeWithQueuesBuilder exchange(MessageExchange exchange) {
                this.exchange = exchange;
                return this;
            }

            public ExchangeWithQueuesBuilder queues(Set<MessageQueue> queues) {
                // Merges into this group's set; queues equal under MessageQueue's equals are kept
                // once.
                this.queues.addAll(queues);
                return this;
            }

            public ExchangeWithQueuesBuilder queue(MessageQueue queue) {
                queues.add(queue);
                return this;
            }

            public ReplyingSubscriptionBindingBuilder build() {
                // The exchange is null if it was never set; it is stored as is.
                ReplyingSubscriptionBindingBuilder.this.exchangeWithQueues
                        .add(new ExchangeWithQueues(exchange, queues));
                return ReplyingSubscriptionBindingBuilder.this;
            }
        }
    }

}
