/*
 * Handler that returns a reply for each message it takes, selected by message class and type.
 */
package com.dralevel.common.broker.client.core.handler;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.BrokerMessage;

import java.util.Set;

public interface ReplyingMessageHandler<IncomingMessage extends BrokerMessage, OutgoingMessage extends BrokerMessage> {

    Class<IncomingMessage> messageClass();

    /**
     * An empty set makes the handler accept every type of its message class.
     */
    Set<String> messageTypes();

    OutgoingMessage handle(MessageBrokerSender sender, IncomingMessage message);

}
