package com.dralevel.common.broker.client.dto;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Service registry message.
 */
@SuperBuilder
@NoArgsConstructor
public abstract class ServiceMessage extends BrokerMessage {

    /**
     * Routing key used to register the service instance in the other service.
     */
    public static final String SERVICE_REGISTRATION_ROUTING_KEY = "service.register";

    /**
     * Routing key used to unregister service instance from the other service.
     */
    public static final String SERVICE_DEREGISTRATION_ROUTING_KEY = "service.deregister";

    /**
     * Routing key used to update service instance information in the other service.
     */
    public static final String SERVICE_INFO_UPDATE_ROUTING_KEY = "service.update";

    /**
     * Routing key used to update service instance state in the other service.
     */
    public static final String SERVICE_STATE_ROUTING_KEY = "service.state";

    /**
     * Routing key used to update service instance start or stop state in the other service.
     */
    public static final String SERVICE_START_STOP_ROUTING_KEY = "service.start-stop";

    /**
     * @see BrokerMessage#getExchange()
     */
    @Override
    public String getExchange() {
        // All registry messages share this fixed exchange, and the exchange field is not used
        // here. Subclasses pick the operation through the routing key constants above; for
        // example, ServiceInfoUpdate defaults to service.update.
        return "service.registry";
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "ServiceMessage{" +
                "exchange='" + exchange + '\'' +
                ", type='" + type + '\'' +
                ", routingKey='" + routingKey + '\'' +
                ", body=" + body +
                '}';
    }
}
