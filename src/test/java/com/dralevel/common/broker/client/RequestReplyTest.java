/*
 * Exercises the request/reply path. Before each test, a connection is opened with a reply timeout
 * of 2000, the request exchange is declared, and one answering processor is created. A request
 * queue on the test's routing key is then bound to that processor, with a handler for type
 * "Question" that replies "answer to " plus the request body. Each test sends through the same
 * sender. The tests check the reply, the refusal of a second registration for an overlapping type,
 * and the empty result for a type nobody handles.
 */
package com.dralevel.common.broker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.broker.client.core.bindings.ReplyingSubscriptionBinding;
import com.dralevel.common.broker.client.core.exchanges.DefaultRequestExchange;
import com.dralevel.common.broker.client.core.processor.ReplyingMessageProcessor;
import com.dralevel.common.broker.client.core.queue.RequestQueue;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RequestReplyTest extends BrokerTest {

    /**
     * Routing key that the request queue is bound to and that every sendAndReceive call targets;
     * unique per test instance.
     */
    private final String key = unique("questions");
    private MessageBrokerConnection connection;
    private MessageBrokerSender sender;
    /**
     * Kept in a field so that every call to subscribe registers on the same processor; the
     * overlapping-type test relies on sharing it.
     */
    private Answering processor;

    /**
     * Answers requests with what its handlers return.
     */
    static class Answering extends ReplyingMessageProcessor<RequestMessage, ResponseMessage> {
        Answering(MessageBrokerConnection brokerConnection, MessageBrokerSender brokerSender) {
            super(brokerConnection, brokerSender);
        }
    }

    @BeforeEach
    void subscribeAnswering() {
        // questionNoHandlerTakesGetsNoReply expects an empty result under this reply timeout
        // rather than a reply.
        connection = open(settings().replyTimeout(2_000L).build());
        sender = sender(connection);
        connection.declareExchange(new DefaultRequestExchange());
        // stopLater hands the processor back for the field and is given its stop method to run
        // afterwards.
        processor = stopLater(new Answering(connection, sender), Answering::stop);
        subscribe(Set.of("Question"));
    }

    /**
     * Each call names a new unique queue but reuses the key and the shared processor. For example,
     * {"Other", "Question"} overlaps the "Question" registered before each test.
     */
    private void subscribe(Set<String> types) {
        connection.subscribe(ReplyingSubscriptionBinding.builder()
                .exchange(new DefaultRequestExchange())
                .queue(RequestQueue.builder().name(unique("answers")).isAutoDeleted(true).routingKey(key).build())
                .build()
                .messageProcessor(processor)
                .handler(RequestMessage.class, types, (brokerSender, request) ->
                        request.createResponse(new TextNode("answer to " + request.getBody().asText())))
                .build());
    }

    /**
     * The reply must carry "q1" as its request id, and the body "life" comes back as "answer to
     * life".
     */
    private static RequestMessage request(String type) {
        return RequestMessage.builder().id("q1").type(type).body(new TextNode("life")).build();
    }

    @Test
    void sendAndReceiveGetsTheHandlersReply() {
        ResponseMessage reply = sender.sendAndReceive(request("Question"), key).orElseThrow();

        assertEquals("q1", reply.getRequestId());
        assertEquals("answer to life", reply.getBody().asText());
    }

    @Test
    void secondHandlerForAnOverlappingTypeIsRefused() {
        // The whole registration is expected to fail even though "Other" is new, because
        // "Question" is already handled by this processor.
        RuntimeException e = assertThrows(RuntimeException.class, () -> subscribe(Set.of("Other", "Question")));

        assertTrue(e.getMessage().startsWith("Replying message handler already registered"));
    }

    @Test
    void questionNoHandlerTakesGetsNoReply() {
        // "Unknown" is outside the handler's type set {"Question"}, so an empty Optional is
        // expected.
        assertTrue(sender.sendAndReceive(request("Unknown"), key).isEmpty());
    }
}
