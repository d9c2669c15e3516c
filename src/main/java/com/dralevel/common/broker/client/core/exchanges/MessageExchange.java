/*
 * Marker interface with no members of its own, implemented by each exchange class in this package.
 */
package com.dralevel.common.broker.client.core.exchanges;

import org.springframework.amqp.core.Exchange;

public interface MessageExchange extends Exchange {
}
