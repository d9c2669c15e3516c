package com.dralevel.common.broker.client.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.Value;

/**
 * Represents a batch of BrokerMessages to be sent together.
 */
public class BrokerMessageBatch {

    /**
     * List of messages in the batch.
     */
    private final List<MessageWithKey> messages = new ArrayList<>();

    @Value
    private static class MessageWithKey {
        BrokerMessage message;
        String routingKey;

        public MessageWithKey(BrokerMessage message, String routingKey) {
            this.message = message;
            this.routingKey = routingKey;
        }
    }

    /**
     * Adds a message to the batch.
     *
     * @param message    BrokerMessage to add.
     * @param routingKey Routing key for the message.
     */
    public BrokerMessageBatch add(BrokerMessage message, String routingKey) {
        // The routing key is kept beside the message and is independent of the message's own
        // routing key. It is stored as given, null included. Insertion order is preserved, and the
        // same message may be added more than once.
        messages.add(new MessageWithKey(message, routingKey));
        return this;
    }

    public int size() {
        return messages.size();
    }

    /**
     * Iterates over each message in the batch and applies a consumer function.
     *
     * @param consumer The consumer function to apply to each message.
     */
    public void forEach(BiConsumer<BrokerMessage, String> consumer) {
        // Entries are visited in the order they were added.
        messages.forEach(messageWithKey -> consumer.accept(
            messageWithKey.getMessage(),
            messageWithKey.getRoutingKey())
        );
    }
}
