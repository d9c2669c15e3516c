/*
 * Callback for one message class: handle receives the sender and the message, and getClazz gives
 * the exact class a processor compares against.
 */
package com.dralevel.common.broker.client.core.handler;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.BrokerMessage;

public interface MessageHandler<T extends BrokerMessage> {

    void handle(MessageBrokerSender sender, T message);

    Class<T> getClazz();

}
