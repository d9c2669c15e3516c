/*
 * A topic exchange whose name the caller supplies, typed as MessageExchange like the other
 * exchanges.
 */
package com.dralevel.common.broker.client.core.exchanges;

import org.springframework.amqp.core.TopicExchange;

public class TopicMessageExchange extends TopicExchange implements MessageExchange {
    public TopicMessageExchange(String name) {
        super(name);
    }
}
