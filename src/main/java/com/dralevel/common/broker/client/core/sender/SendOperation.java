/*
 * Producer callback that SingleThreadMessageSender runs asynchronously, handing it a stream whose
 * written messages get sent.
 */
package com.dralevel.common.broker.client.core.sender;

import com.dralevel.common.broker.client.dto.BrokerMessage;

@FunctionalInterface
public interface SendOperation<M extends BrokerMessage> {
    void execute(OutputMessageStream<M> outputMessageStream);
}
