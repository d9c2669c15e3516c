/*
 * Unchecked exception built from a message and an optional cause; it adds no state or behavior.
 */
package com.dralevel.common.broker.client.exception;

public class MessageBrokerRequeueRequiredException extends RuntimeException {

  public MessageBrokerRequeueRequiredException(final String message) {
    super(message);
  }

  public MessageBrokerRequeueRequiredException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
