package com.dralevel.common.broker.client;

import java.util.function.Consumer;

import org.springframework.amqp.rabbit.connection.Connection;

/**
 * @see org.springframework.amqp.rabbit.connection.Connection
 */
public interface ConnectionRecoveryHandler extends Consumer<Connection> {
}
