/*
 * Extends Spring AMQP's default exception strategy so that a MessageBrokerFatalException cause
 * counts as fatal, which makes the error handler reject the message without requeue; logging of
 * fatal failures is silenced.
 */
package com.dralevel.common.broker.client.exception;

import org.springframework.amqp.rabbit.listener.ConditionalRejectingErrorHandler;
import org.springframework.amqp.rabbit.support.ListenerExecutionFailedException;

/**
 * Predefined exception strategy to be used for filtering unrecoverable exceptions
 */
public class FatalExceptionStrategyImpl extends ConditionalRejectingErrorHandler.DefaultExceptionStrategy {

  @Override
  protected void logFatalException(final ListenerExecutionFailedException t, final Throwable cause) {
    // do nothing
  }

  @Override
  protected boolean isUserCauseFatal(final Throwable cause) {
    return cause instanceof MessageBrokerFatalException;
  }

}
