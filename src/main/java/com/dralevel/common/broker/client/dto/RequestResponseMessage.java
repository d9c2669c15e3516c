/*
 * Abstract base for request and response messages that pins both to the services.requests
 * exchange. Subclasses add their own identifiers on top of the BrokerMessage fields.
 */
package com.dralevel.common.broker.client.dto;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Service request-response message.
 */
@SuperBuilder
@NoArgsConstructor
public abstract class RequestResponseMessage extends BrokerMessage {

    /**
     * @see BrokerMessage#getExchange()
     */
    @Override
    public String getExchange() {
        return "services.requests";
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // The exchange field prints raw, so it can differ from what getExchange returns.
        return "RequestResponseMessage{" +
                "body=" + body +
                ", exchange='" + exchange + '\'' +
                ", type='" + type + '\'' +
                ", routingKey='" + routingKey + '\'' +
                '}';
    }
}
