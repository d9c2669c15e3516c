/*
 * Marker handler type that narrows RequestResponseMessageHandler to ResponseMessage subtypes and
 * adds no methods.
 */
package com.dralevel.common.broker.client.core.handler;

import com.dralevel.common.broker.client.dto.ResponseMessage;

public interface ResponseMessageHandler<T extends ResponseMessage>  extends RequestResponseMessageHandler<T> {
}
