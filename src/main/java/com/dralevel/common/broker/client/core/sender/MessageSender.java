/*
 * Sends one message under a routing key; SingleThreadMessageSender calls send from its polling
 * loop.
 */
package com.dralevel.common.broker.client.core.sender;

import com.dralevel.common.broker.client.exception.MessageBrokerClientException;

public interface MessageSender<M> {
    void send(M message, String routingKey) throws MessageBrokerClientException;
    void stop();
}
