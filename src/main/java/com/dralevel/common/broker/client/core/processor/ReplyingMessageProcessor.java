/*
 * Routes each received message to the one registered handler for its class and type, acknowledges
 * the delivery and returns the handler's reply. Registration refuses a handler whose class and
 * types overlap one already held, so among handlers added through addHandler the lookup in process
 * matches at most one. When the handler asks for requeue, the delivery is rejected and requeued
 * and null is returned. When no handler matches, a MessageBrokerFatalException is thrown before
 * the delivery is acknowledged or rejected.
 */
package com.dralevel.common.broker.client.core.processor;

import com.rabbitmq.client.Channel;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.handler.ReplyingMessageHandler;
import com.dralevel.common.broker.client.dto.BrokerMessage;
import com.dralevel.common.broker.client.exception.MessageBrokerFatalException;
import com.dralevel.common.broker.client.exception.MessageBrokerRequeueRequiredException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;

public abstract class ReplyingMessageProcessor<IncomingMessage extends BrokerMessage, OutgoingMessage extends BrokerMessage>
        extends AbstractMessageProcessor {

    private static final Logger log = LoggerFactory.getLogger(ReplyingMessageProcessor.class);

    private final Set<ReplyingMessageHandler<IncomingMessage, OutgoingMessage>> handlers =
            Collections.synchronizedSet(new HashSet<>());

    public ReplyingMessageProcessor(MessageBrokerConnection brokerConnection, MessageBrokerSender brokerSender) {
        super(brokerConnection, brokerSender);
    }

    /**
     * Accepts a raw ReplyingMessageHandler, so the conflict test below compares message classes
     * only at runtime.
     */
    public void addHandler(ReplyingMessageHandler handler) {
        synchronized (handlers) {
            if (handlers.stream().anyMatch(h -> canProcessTheSameMessage(h, handler))) {
                // A conflict throws a plain RuntimeException and leaves the set unchanged.
                throw new RuntimeException("Replying message handler already registered. Message class: "
                        + handler.messageClass().getSimpleName() + ", message types: " + handler.messageTypes());
            }
        }

        handlers.add(handler);
    }

    public OutgoingMessage process(IncomingMessage extractedMessage, Channel channel, Message message) {
        log.debug("Channel: {}\nMessage: {}", channel, extractedMessage);
        if (extractedMessage.getRoutingKey() == null) {
            extractedMessage.setRoutingKey(message.getMessageProperties().getReceivedRoutingKey());
        }

        log.debug("Processing message: {}", extractedMessage);

        extractedMessage.setAcknowledged(false);
        OutgoingMessage outgoingMessage;

        synchronized (handlers) {
            // Classes must match exactly, so an instance of a subclass finds no handler registered
            // for its parent. A handler with types {a, b} serves a message of type b but not one
            // of type c.
            ReplyingMessageHandler<IncomingMessage, OutgoingMessage> handler = handlers.stream()
                    .filter(h -> h.messageClass() == extractedMessage.getClass())
                    .filter(h -> h.messageTypes().isEmpty() || h.messageTypes().contains(extractedMessage.getType()))
                    .findFirst()
                    .orElseThrow(() -> new MessageBrokerFatalException(
                            "No replying handler found for message type: " + extractedMessage.getType()
                    ));

            // The handler runs under the set's lock, so replies are produced one at a time and
            // registrations wait meanwhile.
            try {
                outgoingMessage = handler.handle(getBrokerSender(), extractedMessage);
            } catch (MessageBrokerRequeueRequiredException e) {
                log.warn("Message handler requested message requeue", e);
                rejectAndRequeueMessage(channel, message);
                // A null result can come from this path or from a handler that itself returned
                // null.
                return null;
            }
        }

        extractedMessage.setAcknowledged(true);
        acknowledgeMessage(channel, message);

        return outgoingMessage;
    }

    /**
     * Two handlers conflict only when their message classes are equal and their type sets overlap,
     * where an empty set overlaps everything. Example: {a, b} against {b, c} leaves {b}, a
     * conflict; {a} against {c} leaves nothing, no conflict; {} against {x} conflicts before any
     * intersection is built.
     */
    private boolean canProcessTheSameMessage(ReplyingMessageHandler<?, ?> registeredHandler,
                                             ReplyingMessageHandler<?, ?> newHandler) {
        if (!registeredHandler.messageClass().equals(newHandler.messageClass())) {
            return false;
        }

        Set<String> registeredMessageTypes = registeredHandler.messageTypes();
        Set<String> newMessageTypes = newHandler.messageTypes();

        // if one of them processes any message
        if (registeredMessageTypes.isEmpty() || newMessageTypes.isEmpty()) {
            return true;
        }

        // check for intersections
        HashSet<String> intersection = new HashSet<>(registeredMessageTypes);
        // Works on a copy, so neither handler's own set is modified.
        intersection.retainAll(newMessageTypes);

        return !intersection.isEmpty();
    }
}
