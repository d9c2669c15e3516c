/*
 * Carries a service id and its entity discovery details over the service.registry exchange
 * inherited from ServiceMessage. An unset routing key falls back to the service update key instead
 * of the generic default. An unset entity list reads as empty, so consumers can iterate it without
 * null checks.
 */
package com.dralevel.common.broker.client.dto;

import com.dralevel.common.entities.EntityDiscoveryInfo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Updates information about service entities.
 */
@Getter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class ServiceInfoUpdate extends ServiceMessage {

    /**
     * ID of service.
     */
    private String serviceId;

    /**
     * Info about entities to be updated.
     */
    private List<EntityDiscoveryInfo> entities;

    /**
     * @see BrokerMessage#getRoutingKey()
     */
    @Override
    public String getRoutingKey() {
        // A routing key set explicitly on the message still wins over the update key.
        return Optional.ofNullable(routingKey)
                .orElse(SERVICE_INFO_UPDATE_ROUTING_KEY);
    }

    /**
     * @return {@link #entities}
     */
    public List<EntityDiscoveryInfo> getEntities() {
        // When no list is set, the returned empty list is immutable, so callers must not add to
        // it.
        return Optional.ofNullable(entities)
                .orElse(Collections.emptyList());
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "ServiceRegistrationRequest{" +
                "serviceId='" + serviceId + '\'' +
                ", entities=" + entities +
                ", type='" + type + '\'' +
                ", routingKey='" + routingKey + '\'' +
                '}';
    }
}
