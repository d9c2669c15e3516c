/*
 * Marker handler type that narrows RequestResponseMessageHandler to RequestMessage subtypes and
 * adds no methods.
 */
package com.dralevel.common.broker.client.core.handler;

import com.dralevel.common.broker.client.dto.RequestMessage;

public interface RequestMessageHandler<T extends RequestMessage>  extends RequestResponseMessageHandler<T> {
}
