/*
 * A direct exchange whose name the caller supplies, typed as MessageExchange so it fits that
 * common type.
 */
package com.dralevel.common.broker.client.core.exchanges;

import org.springframework.amqp.core.DirectExchange;

public class DirectMessageExchange extends DirectExchange implements MessageExchange {
    public DirectMessageExchange(String name) {
        super(name);
    }
}
