/*
 * Binds MessageProcessor to ServiceMessage with no added behaviour; dispatch, acknowledgment and
 * requeue all come from the parent classes.
 */
package com.dralevel.common.broker.client.core.processor;

import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.ServiceMessage;

public class ServiceMessageProcessor extends MessageProcessor<ServiceMessage> {

    public ServiceMessageProcessor(MessageBrokerConnection brokerConnection, MessageBrokerSender brokerSender) {
        super(brokerConnection, brokerSender);
    }

}
