/*
 * Marker handler type that binds MessageHandler to UpdateMessage subtypes and adds no methods.
 */
package com.dralevel.common.broker.client.core.handler;

import com.dralevel.common.broker.client.dto.UpdateMessage;

public interface UpdateMessageHandler<T extends UpdateMessage> extends MessageHandler<T> {
}
