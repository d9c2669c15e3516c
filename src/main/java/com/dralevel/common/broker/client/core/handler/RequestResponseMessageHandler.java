/*
 * Marker handler type that binds MessageHandler to RequestResponseMessage subtypes and adds no
 * methods.
 */
package com.dralevel.common.broker.client.core.handler;

import com.dralevel.common.broker.client.dto.RequestResponseMessage;

public interface RequestResponseMessageHandler<T extends RequestResponseMessage> extends MessageHandler<T> {
}
