/*
 * Base for the message processors: it holds the broker connection and sender, owns a listener
 * container, and offers helpers to acknowledge a delivery or reject and requeue it on a RabbitMQ
 * channel. Subclasses call these helpers after running their handlers. Failures of the channel
 * calls are rethrown as MessageBrokerClientException with the IOException as cause. The container
 * gets no connection factory, queue or listener here and is reached only through
 * getMessageContainer.
 */
package com.dralevel.common.broker.client.core.processor;

import com.rabbitmq.client.Channel;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.exception.FatalExceptionStrategyImpl;
import com.dralevel.common.broker.client.exception.MessageBrokerClientException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.ConditionalRejectingErrorHandler;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

public abstract class AbstractMessageProcessor {

    private static final Logger log = LoggerFactory.getLogger(AbstractMessageProcessor.class);

    private final MessageBrokerConnection brokerConnection;
    private final MessageBrokerSender brokerSender;
    private final AbstractMessageListenerContainer messageContainer;

    public AbstractMessageProcessor(MessageBrokerConnection brokerConnection, MessageBrokerSender brokerSender) {
        this.brokerConnection = brokerConnection;
        this.brokerSender = brokerSender;
        messageContainer = new SimpleMessageListenerContainer();
        // Spring's ConditionalRejectingErrorHandler asks the given fatal-exception strategy
        // whether a failed delivery is rejected without requeue.
        messageContainer.setErrorHandler(
                new ConditionalRejectingErrorHandler(new FatalExceptionStrategyImpl())
        );
    }

    protected MessageBrokerSender getBrokerSender() {
        return brokerSender;
    }

    protected void acknowledgeMessage(Channel channel, Message message) {
        try {
            long deliveryTag = message.getMessageProperties().getDeliveryTag();
            log.debug("Message with delivery tag - {} is acknowledged", deliveryTag);
            // multiple is false, so only this delivery tag is acknowledged, not earlier
            // unacknowledged ones.
            channel.basicAck(deliveryTag, false);
        } catch (IOException e) {
            throw new MessageBrokerClientException("Message acknowledgment failed", e);
        }
    }

    protected void rejectAndRequeueMessage(Channel channel, Message message) {
        try {
            long deliveryTag = message.getMessageProperties().getDeliveryTag();
            log.debug("Message with delivery tag - {} is rejected", deliveryTag);
            // requeue is true, so the broker puts the message back on its queue for another
            // delivery.
            channel.basicReject(deliveryTag, true);
        } catch (IOException e) {
            throw new MessageBrokerClientException("Message rejection failed", e);
        }
    }

    public AbstractMessageListenerContainer getMessageContainer() {
        return messageContainer;
    }

    /**
     * The processor is taken off the connection first; if that call throws, the container is not
     * stopped.
     */
    public void stop() {
        brokerConnection.unregisterMessageProcessor(this);
        messageContainer.stop();
    }

}
