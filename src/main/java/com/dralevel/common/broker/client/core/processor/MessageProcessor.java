/*
 * Passes each received message to all registered handlers whose class equals the message's runtime
 * class, then acknowledges the delivery. If a handler asks for requeue, the delivery is rejected
 * and requeued instead. Adding and dispatching share one synchronized set of handlers.
 */
package com.dralevel.common.broker.client.core.processor;

import com.rabbitmq.client.Channel;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.handler.MessageHandler;
import com.dralevel.common.broker.client.dto.BrokerMessage;
import com.dralevel.common.broker.client.exception.MessageBrokerRequeueRequiredException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;

public abstract class MessageProcessor<T extends BrokerMessage> extends AbstractMessageProcessor {

    private static final Logger log = LoggerFactory.getLogger(MessageProcessor.class);

    private final Set<MessageHandler<T>> handlers = Collections.synchronizedSet(new HashSet<>());

    public MessageProcessor(MessageBrokerConnection brokerConnection, MessageBrokerSender brokerSender) {
        super(brokerConnection, brokerSender);
    }

    /**
     * Takes a raw MessageHandler, so a handler for any class can be added; one whose getClazz
     * never equals a message's class is never called.
     */
    public void addMessageHandler(MessageHandler messageHandler) {
        handlers.add(messageHandler);
    }

    public void process(T extractedMessage, Channel channel, Message message) {
        log.debug("Channel: {},\nMessage: {}", channel, extractedMessage);
        // Falls back to the routing key the delivery arrived with only when the message carries
        // none.
        if (extractedMessage.getRoutingKey() == null) {
            extractedMessage.setRoutingKey(message.getMessageProperties().getReceivedRoutingKey());
        }
        log.debug("Processing message: {}", extractedMessage);
        extractedMessage.setAcknowledged(false);
        // Streaming a synchronized set requires holding its lock, which also blocks
        // addMessageHandler while handlers run.
        synchronized (handlers) {
            try {
                handlers.stream()
                        .filter(h -> h.getClazz() == extractedMessage.getClass())
                        .forEach(handler -> handler.handle(getBrokerSender(), extractedMessage));
            } catch (MessageBrokerRequeueRequiredException e) {
                // Handlers that ran before the one that threw are not undone; any other exception
                // leaves the delivery neither acknowledged nor rejected here.
                log.warn("Message handler requested message requeue", e);
                rejectAndRequeueMessage(channel, message);
                return;
            }
        }
        // Reached even when no handler matched, so an unhandled message is still acknowledged.
        extractedMessage.setAcknowledged(true);
        acknowledgeMessage(channel, message);
    }

}
