/*
 * A topic exchange always named by NAME and typed as MessageExchange; the no-argument constructor
 * supplies that name.
 */
package com.dralevel.common.broker.client.core.exchanges;

import org.springframework.amqp.core.TopicExchange;

public class DefaultUpdateExchange  extends TopicExchange implements MessageExchange {

    public static final String NAME = "services.updates";

    public DefaultUpdateExchange() {
        super(NAME);
    }

}
