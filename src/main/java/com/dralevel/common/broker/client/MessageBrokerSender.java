/*
 * Publishes BrokerMessage objects to RabbitMQ through a RabbitTemplate that converts payloads to
 * JSON, and runs most sends on a fixed thread pool. Plain sends are submitted to the pool, and the
 * caller blocks until publishing finishes. Request-reply calls submit convertSendAndReceiveAsType
 * to the pool and wait for the typed reply. Confirmed sends publish a whole batch inside one
 * template invoke and then wait for broker confirms. Plain, confirmed and invoked sends all
 * publish through sendMessage, which applies the routing key and the optional post-processor; stop
 * shuts down both the pool and the template, so it should be the last call.
 */
package com.dralevel.common.broker.client;

import com.dralevel.common.broker.client.core.sender.MessageSender;
import com.dralevel.common.broker.client.core.sender.SendOperation;
import com.dralevel.common.broker.client.core.sender.SingleThreadMessageSender;
import com.dralevel.common.broker.client.dto.BrokerMessage;
import com.dralevel.common.broker.client.dto.BrokerMessageBatch;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.broker.client.exception.MessageBrokerClientException;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.rabbit.core.RabbitOperations;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

public class MessageBrokerSender implements MessageSender<BrokerMessage> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageBrokerSender.class);
    private static final int DEFAULT_NUM_THREADS;

    static {
        // The pool has at least four threads even on small machines: 2 cores gives 4 threads,
        // while 16 cores gives 16.
        DEFAULT_NUM_THREADS = Math.max(Runtime.getRuntime().availableProcessors(), 4);
    }

    private final RabbitTemplate rabbitTemplate;
    private final ExecutorService executor;
    /**
     * Wraps an inner sender that publishes each message to its own exchange with its own routing
     * key, using the shared template; operations passed to invoke run through it.
     */
    private final SingleThreadMessageSender singleThreadMessageSender;
    private final MessageBrokerConnection brokerConnection;

    public MessageBrokerSender(MessageBrokerConnection brokerConnection) {
        LOGGER.debug("Message Sender initialization: {}", brokerConnection.getConnectionProperties());
        this.brokerConnection = brokerConnection;
        rabbitTemplate = new RabbitTemplate(brokerConnection.getConnectionFactory());
        rabbitTemplate.setMessageConverter(new Jackson2JsonMessageConverter());
        // Bounds how long a sendAndReceive worker waits for a reply; when it elapses,
        // convertSendAndReceiveAsType returns null, which the caller sees as Optional.empty().
        rabbitTemplate.setReplyTimeout(brokerConnection.getConnectionProperties().getReplyTimeout());
        // A fixed pool with "message-sender-" thread names; every public send path except
        // sendAndWaitForConfirm goes through it.
        executor = Executors.newFixedThreadPool(DEFAULT_NUM_THREADS, new CustomizableThreadFactory("message-sender-"));
        singleThreadMessageSender = new SingleThreadMessageSender(new MessageSender<BrokerMessage>() {
            @Override
            public void send(BrokerMessage message, String routingKey) throws MessageBrokerClientException {
                // The routingKey argument is not used here; the message's own key is passed, so
                // sendMessage leaves it unchanged.
                MessageBrokerSender.this.sendMessage(
                        message.getExchange(),
                        message,
                        message.getRoutingKey(),
                        rabbitTemplate
                );
            }

            // Nothing to release here, because the pool and the template are shut down by the
            // outer stop.
            @Override
            public void stop() {
            }
        });
    }

    @Override
    public void send(BrokerMessage message, String routingKey) throws MessageBrokerClientException {
        // Passing the template explicitly makes sendMessage publish on the shared template; a
        // non-null routingKey overrides the message's key, and null keeps it.
        send(message.getExchange(), message, routingKey, rabbitTemplate);
    }

    public <T extends BrokerMessage> Optional<T> sendAndReceive(
            BrokerMessage message,
            String routingKey,
            ParameterizedTypeReference<T> responseType
    ) {
        // The request runs on a pool thread while the caller blocks in future.get. The key is set
        // unconditionally here, so a null routingKey clears the message's key, unlike sendMessage,
        // which skips null.
        Future<Optional<T>> future = executor.submit(() -> {
            LOGGER.debug("Publishing a message and waiting for a response: {}", message);
            message.setRoutingKey(routingKey);
            if (message.getMessagePostProcessor() != null) {
                // Same request as below, but the post-processor can change the outgoing AMQP
                // message, for example its headers, before it is sent.
                return Optional.ofNullable(rabbitTemplate.convertSendAndReceiveAsType(
                        message.getExchange(),
                        message.getRoutingKey(),
                        message,
                        message.getMessagePostProcessor(),
                        responseType
                ));
            }
            return Optional.ofNullable(rabbitTemplate.convertSendAndReceiveAsType(
                    message.getExchange(),
                    message.getRoutingKey(),
                    message,
                    responseType
            ));
        });
        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            // Execution failures and interrupts are logged and rethrown, so callers can tell a
            // failure from no reply; an interrupt stays set on the calling thread.
            LOGGER.error("Error sendAndReceive()", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new MessageBrokerClientException(e);
        }
    }

    public Optional<ResponseMessage> sendAndReceive(BrokerMessage message, String routingKey) {
        // The anonymous subclass keeps the ResponseMessage type argument at runtime, so the JSON
        // converter can build the reply as that type.
        return sendAndReceive(message, routingKey, new ParameterizedTypeReference<ResponseMessage>() {
        });
    }

    public void sendAndWaitForConfirm(BrokerMessage message, String routingKey) throws MessageBrokerClientException {
        // Wraps one message in a one-entry batch so it takes the same confirm path as batches.
        sendAndWaitForConfirm(new BrokerMessageBatch().add(message, routingKey));
    }

    public void sendAndWaitForConfirm(BrokerMessageBatch batch) throws MessageBrokerClientException {
        // A null enableConfirms counts as disabled. This check runs before the empty-batch check,
        // so an empty batch still throws when confirms are off.
        if (!Optional.ofNullable(brokerConnection.getConnectionProperties().getEnableConfirms()).orElse(false)) {
            throw new MessageBrokerClientException("Confirms are not enabled");
        }
        if (batch.size() == 0) {
            return;
        }
        try {
            LOGGER.debug("Publishing {} messages and waiting for confirmations", batch.size());
            // invoke runs the callback on one dedicated channel, so every publish in the batch and
            // the confirm wait below apply to that same channel.
            rabbitTemplate.invoke(rabbitOperations -> {
                // Each entry's routing key overrides the message's key when it is non-null.
                batch.forEach((message, routingKey) -> {
                    sendMessage(
                            message.getExchange(),
                            message,
                            routingKey,
                            rabbitOperations
                    );
                });
                // Throws an AmqpException if any message is nacked or if the confirms do not
                // arrive within the timeout; it is wrapped below.
                rabbitOperations.waitForConfirmsOrDie(brokerConnection.getConnectionProperties().getConfirmTimeout());
                return null;
            });
        } catch (AmqpException e) {
            throw new MessageBrokerClientException(e);
        }
    }

    /**
     * Blocks on the pool future, so a failure inside sendMessage reaches the caller as an
     * ExecutionException wrapped in MessageBrokerClientException.
     */
    private void send(String exchange, BrokerMessage message, String routingKey, RabbitOperations rabbitOperations) throws MessageBrokerClientException {
        try {
            executor.submit(() -> {
                sendMessage(exchange, message, routingKey, rabbitOperations);
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new MessageBrokerClientException(e);
        }
    }

    /**
     * Returns as soon as the task is queued; the future is discarded, so the caller sees neither
     * completion nor any exception from the operation.
     */
    public <M extends BrokerMessage> void invoke(SendOperation<M> operation) {
        executor.submit(() -> {
            singleThreadMessageSender.run(operation);
        });
    }

    private void sendMessage(
            String exchange,
            BrokerMessage message,
            String routingKey,
            RabbitOperations rabbitOperations
    ) throws MessageBrokerClientException {
        // This check sits outside the try, so a null exchange fails with a bare
        // NullPointerException before anything is logged or sent.
        Objects.requireNonNull(exchange, "Exchange is required");
        LOGGER.debug("Publishing message: {}", message.toString());
        try {
            Optional.ofNullable(routingKey).ifPresent(message::setRoutingKey);
            // A null rabbitOperations falls back to the shared template; inside a confirm batch it
            // is the invoke channel.
            RabbitOperations sender = Optional.ofNullable(rabbitOperations).orElse(rabbitTemplate);
            if (message.getMessagePostProcessor() != null) {
                sender.convertAndSend(
                        exchange,
                        message.getRoutingKey(),
                        message,
                        message.getMessagePostProcessor()
                );
            } else {
                sender.convertAndSend(
                        exchange,
                        message.getRoutingKey(),
                        message
                );
            }
        } catch (AmqpException e) {
            throw new MessageBrokerClientException(e);
        }
    }

    @PreDestroy
    @Override
    public void stop() {
        // Already queued tasks still run, but new submissions are rejected from here on.
        executor.shutdown();
        rabbitTemplate.stop();
    }

}
