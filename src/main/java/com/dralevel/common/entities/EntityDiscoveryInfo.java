package com.dralevel.common.entities;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Entity that a service announces to the other services.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class EntityDiscoveryInfo {

    /**
     * Name of the entity.
     */
    private String name;
}
