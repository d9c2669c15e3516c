/*
 * The steps run strictly in sequence. The client and its event handler come first, and a latch
 * holds the program until both events are printed or ten seconds pass. Only then is the answering
 * processor bound and the question sent. The processor, sender, client and connection are stopped
 * in that order at the end.
 */
package com.dralevel.common.broker.client.example;

import com.dralevel.common.broker.client.MessageBrokerClient;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.bindings.ReplyingSubscriptionBinding;
import com.dralevel.common.broker.client.core.connection.ConnectionProperties;
import com.dralevel.common.broker.client.core.exchanges.DefaultRequestExchange;
import com.dralevel.common.broker.client.core.processor.ReplyingMessageProcessor;
import com.dralevel.common.broker.client.core.queue.RequestQueue;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.EventMessage;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library as a service uses it, against the broker named by BROKER_HOST, BROKER_PORT,
 * BROKER_USERNAME and BROKER_PASSWORD: two events through a client, then a question and its reply.
 */
public class BrokerClientExample {

    /**
     * Replies to the questions of its handlers.
     */
    static class Answering extends ReplyingMessageProcessor<RequestMessage, ResponseMessage> {
        /**
         * Only passes its connection and sender to the base processor.
         */
        Answering(MessageBrokerConnection brokerConnection, MessageBrokerSender brokerSender) {
            super(brokerConnection, brokerSender);
        }
    }

    /**
     * Optional.ofNullable replaces only an unset variable; a variable set to an empty string is
     * returned as it is.
     */
    private static String setting(String name, String defaultValue) {
        return Optional.ofNullable(System.getenv(name)).orElse(defaultValue);
    }

    public static void main(String[] args) throws InterruptedException {
        MessageBrokerConnection connection = new MessageBrokerConnection(ConnectionProperties.builder()
                .host(setting("BROKER_HOST", "localhost"))
                .port(Integer.valueOf(setting("BROKER_PORT", "5672")))
                .username(setting("BROKER_USERNAME", "guest"))
                .password(setting("BROKER_PASSWORD", "guest"))
                .build());

        // The count of 2 matches the two events sent below; each print counts it down once.
        CountDownLatch events = new CountDownLatch(2);
        UnifiedMessageHandler printer = () -> UnifiedHandler.builder()
                .addEventHandler(EventMessage.class, (sender, event) -> {
                    System.out.println("Received event: " + event.getBody().asText());
                    events.countDown();
                }, type -> true)
                .build();
        MessageBrokerClient client = MessageBrokerClient.builder(connection)
                .withEventQueue("example.events", true, "example.greeting")
                .messageHandlers(List.of(printer))
                .build();
        client.send(EventMessage.builder().body(new TextNode("hello")).build(), "example.greeting");
        client.send(EventMessage.builder().body(new TextNode("world")).build(), "example.greeting");
        // The await result is ignored, so after ten seconds the program goes on even if fewer than
        // two events arrived.
        events.await(10, TimeUnit.SECONDS);

        // A sender of its own serves the question and is also handed to the answering processor
        // for its replies.
        MessageBrokerSender sender = new MessageBrokerSender(connection);
        Answering answering = new Answering(connection, sender);
        connection.subscribe(ReplyingSubscriptionBinding.builder()
                .exchange(new DefaultRequestExchange())
                .queue(RequestQueue.builder().name("example.questions").isAutoDeleted(true)
                        .routingKey("example.question").build())
                .build()
                .messageProcessor(answering)
                .handler(RequestMessage.class, Set.of(), (brokerSender, question) ->
                        question.createResponse(new TextNode("42")))
                .build());
        Optional<ResponseMessage> reply = sender.sendAndReceive(RequestMessage.builder().id("1")
                .body(new TextNode("What is the answer?")).build(), "example.question");
        // An empty Optional prints "none" instead of throwing.
        System.out.println("Reply: " + reply.map(response -> response.getBody().asText()).orElse("none"));

        // The replying processor and sender are stopped before the client and the connection that
        // they were built on.
        answering.stop();
        sender.stop();
        client.stop();
        connection.stop();
    }
}
