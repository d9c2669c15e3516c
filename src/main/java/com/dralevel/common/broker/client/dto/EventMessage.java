/*
 * Messages of this class always report the services.events exchange, whatever exchange a builder
 * set; type, routing key and body keep the fallbacks from BrokerMessage.
 */
package com.dralevel.common.broker.client.dto;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Service event message.
 */
@SuperBuilder
@NoArgsConstructor
public class EventMessage extends BrokerMessage {

    /**
     * @see BrokerMessage#getExchange()
     */
    @Override
    public String getExchange() {
        return "services.events";
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // The fields print raw, so an unset type or routing key shows as null here.
        return "EventMessage{" +
                "body=" + body +
                ", exchange='" + exchange + '\'' +
                ", type='" + type + '\'' +
                ", routingKey='" + routingKey + '\'' +
                '}';
    }
}
