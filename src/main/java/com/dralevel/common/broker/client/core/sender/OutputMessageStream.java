/*
 * Message sink; SingleThreadMessageSender's implementation throws on any write after close.
 */
package com.dralevel.common.broker.client.core.sender;

import com.dralevel.common.broker.client.dto.BrokerMessage;

public interface OutputMessageStream<T extends BrokerMessage> {
    void write(T message);
    void close();
}
