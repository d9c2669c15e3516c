/*
 * Unchecked exception for broker client errors, built from a message, a cause, or both; each
 * constructor only passes its arguments to the superclass.
 */
package com.dralevel.common.broker.client.exception;

public class MessageBrokerClientException extends RuntimeException {

  private static final long serialVersionUID = 8947566875012491026L;

  public MessageBrokerClientException(final String message, final Throwable t) {
    super(message, t);
  }

  public MessageBrokerClientException(final String message) {
    super(message);
  }

  public MessageBrokerClientException(final Throwable t) {
    super(t);
  }
}
