/*
 * Unchecked exception for broker connection failures, built from a message with an optional cause.
 */
package com.dralevel.common.broker.client.exception;

public class MessageBrokerConnectionException extends RuntimeException {

  private static final long serialVersionUID = 2583094658188852516L;

  public MessageBrokerConnectionException(String message) {
    super(message);
  }

  public MessageBrokerConnectionException(String message, Throwable cause) {
    super(message, cause);
  }

}
