/*
 * Describes a change to an entity or resource as an action type plus the entity as a JSON tree,
 * next to the generic body. It always reports the services.updates exchange. Type and routing key
 * still fall back to the class simple name and the default key through BrokerMessage.
 */
package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.broker.client.enums.ActionType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Entity or resource update.
 */
@Getter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateMessage extends BrokerMessage {

    /**
     * Type of action.
     */
    private ActionType actionType;

    /**
     * Entity to be updated.
     */
    private JsonNode entity;

    /**
     * @see BrokerMessage#getExchange()
     */
    @Override
    public String getExchange() {
        return "services.updates";
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Shows the stored fields rather than the getter fallbacks, so unset values print as null.
        return "UpdateMessage{" +
                "exchange='" + exchange + '\'' +
                ", type='" + type + '\'' +
                ", routingKey='" + routingKey + '\'' +
                ", body=" + body +
                ", actionType=" + actionType +
                ", entity=" + entity +
                '}';
    }
}
