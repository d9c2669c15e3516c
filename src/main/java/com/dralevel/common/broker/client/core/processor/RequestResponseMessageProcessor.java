/*
 * Generic MessageProcessor for any RequestResponseMessage subtype named by the type argument; it
 * adds no behaviour to the inherited dispatch, acknowledgment and requeue.
 */
package com.dralevel.common.broker.client.core.processor;

import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.RequestResponseMessage;

public class RequestResponseMessageProcessor<T extends RequestResponseMessage>
        extends MessageProcessor <T>{


    public RequestResponseMessageProcessor(MessageBrokerConnection brokerConnection, MessageBrokerSender brokerSender) {
        super(brokerConnection, brokerSender);
    }

}
