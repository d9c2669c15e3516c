/*
 * Marker handler type that binds MessageHandler to ServiceMessage subtypes and adds no methods.
 */
package com.dralevel.common.broker.client.core.handler;

import com.dralevel.common.broker.client.dto.ServiceMessage;

public interface ServiceMessageHandler<T extends ServiceMessage> extends MessageHandler<T> {
}
