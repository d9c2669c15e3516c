package com.dralevel.common.broker.client.exception;

/**
 * Suppresses requeue behavior by rejecting the message.
 * This orphans the message.
 * @see ConditionalRejectingErrorHandler.DefaultExceptionStrategy
 * @see FatalExceptionStrategyImpl
 *
 */
public class MessageBrokerFatalException extends RuntimeException {

  /**
   * Keep this value when the class changes so serialized instances stay compatible.
   */
  private static final long serialVersionUID = 2407588901580700008L;

  public MessageBrokerFatalException(String message) {
    super(message);
  }

  public MessageBrokerFatalException(String message, Throwable cause) {
    super(message, cause);
  }

  public MessageBrokerFatalException(Throwable cause) {
    super(cause);
  }

}
