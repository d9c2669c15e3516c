/*
 * Marker handler type that binds MessageHandler to EventMessage subtypes and adds no methods.
 */
package com.dralevel.common.broker.client.core.handler;

import com.dralevel.common.broker.client.dto.EventMessage;

public interface EventMessageHandler<T extends EventMessage> extends MessageHandler<T> {
}
