/*
 * Checks the receiving side by wiring handlers in three ways: through the MessageBrokerClient
 * builder with a UnifiedHandler, through registerDirectProcessing, or directly with
 * connection.subscribe and an EventMessageProcessor. Each test opens a fresh connection and sends
 * on a per-instance routing key. The handlers push what they get into blocking queues, and the
 * test thread takes from those queues to assert. The cases cover routing each message kind to its
 * own handler, adding routing keys to an existing queue, filtering by a type predicate, and how
 * requeue and fatal exceptions affect redelivery.
 */
package com.dralevel.common.broker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.broker.client.core.bindings.SubscriptionBinding;
import com.dralevel.common.broker.client.core.exchanges.DefaultEventExchange;
import com.dralevel.common.broker.client.core.processor.EventMessageProcessor;
import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.queue.DirectQueue;
import com.dralevel.common.broker.client.core.uni.QueueSubscription;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.dto.BrokerMessage;
import com.dralevel.common.broker.client.dto.EventMessage;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.broker.client.dto.ServiceInfoUpdate;
import com.dralevel.common.broker.client.dto.UpdateMessage;
import com.dralevel.common.broker.client.enums.ActionType;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.dralevel.common.broker.client.exception.MessageBrokerFatalException;
import com.dralevel.common.broker.client.exception.MessageBrokerRequeueRequiredException;
import com.dralevel.common.entities.EntityDiscoveryInfo;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SubscribeTest extends BrokerTest {

    /**
     * Unique so that queues bound in one test do not pick up messages sent by another.
     */
    private final String key = unique("key");
    /**
     * Handlers add to this queue on delivery while the test thread reads it through next, so it
     * must be a thread-safe queue.
     */
    private final BlockingQueue<BrokerMessage> received = new LinkedBlockingQueue<>();
    private MessageBrokerConnection connection;

    @BeforeEach
    void connect() {
        // No reply timeout here, unlike the request/reply tests, because nothing waits for
        // replies.
        connection = open(settings().build());
    }

    private static EventMessage event(String body) {
        return EventMessage.builder().body(new TextNode(body)).build();
    }

    @Test
    void eachKindReachesTheHandlerForItsKind() throws Exception {
        BlockingQueue<UpdateMessage> updates = new LinkedBlockingQueue<>();
        BlockingQueue<ServiceInfoUpdate> services = new LinkedBlockingQueue<>();
        BlockingQueue<RequestMessage> requests = new LinkedBlockingQueue<>();
        BlockingQueue<ResponseMessage> responses = new LinkedBlockingQueue<>();
        String serviceId = unique("service");
        // One handler per message kind, each with a predicate that accepts every type, so only the
        // kind decides which queue a message lands in.
        UnifiedHandler handler = UnifiedHandler.builder()
                .addEventHandler(EventMessage.class, (sender, message) -> received.add(message), type -> true)
                .addUpdateHandler(UpdateMessage.class, (sender, message) -> updates.add(message), type -> true)
                .addServiceHandler(ServiceInfoUpdate.class, (sender, message) -> {
                    // The service queue is bound to the shared SERVICE_INFO_UPDATE_ROUTING_KEY, so
                    // updates from other services can arrive too; only the one carrying this
                    // test's unique serviceId is kept.
                    if (serviceId.equals(message.getServiceId())) {
                        services.add(message);
                    }
                }, type -> true)
                .addRequestHandler(RequestMessage.class, (sender, message) -> requests.add(message), type -> true)
                .addResponseHandler(ResponseMessage.class, (sender, message) -> responses.add(message), type -> true)
                .build();
        // No response queue is declared, yet the response sent below is still expected at the
        // response handler.
        MessageBrokerClient client = start(MessageBrokerClient.builder(connection)
                .withEventQueue(unique("events"), true, key)
                .withUpdateQueue(unique("updates"), true, key)
                .withServiceQueue(unique("services"), true, ServiceInfoUpdate.SERVICE_INFO_UPDATE_ROUTING_KEY)
                .withRequestQueue(unique("requests"), true, key)
                .messageHandlers(List.of(() -> handler)));

        client.send(event("happened"), key);
        client.send(UpdateMessage.builder().actionType(ActionType.PATCH).entity(new TextNode("order 7")).build(), key);
        // Sent with a null routing key; it is expected on the services queue bound to
        // SERVICE_INFO_UPDATE_ROUTING_KEY.
        client.send(ServiceInfoUpdate.builder().serviceId(serviceId)
                .entities(List.of(new EntityDiscoveryInfo("Order"))).build(), null);
        client.send(RequestMessage.builder().id("r1").build(), key);
        client.send(ResponseMessage.builder().requestId("r1").build(), key);

        // Each kind is read from its own queue, so the order of arrival across kinds does not
        // matter.
        assertEquals("happened", next(received).getBody().asText());
        UpdateMessage update = next(updates);
        assertEquals(ActionType.PATCH, update.getActionType());
        assertEquals("order 7", update.getEntity().asText());
        assertEquals("Order", next(services).getEntities().get(0).getName());
        assertEquals("r1", next(requests).getId());
        assertEquals("r1", next(responses).getRequestId());
    }

    @Test
    void subscriptionOnAnExistingQueueAddsItsRoutingKeys() throws Exception {
        // The same queue name goes to both the QueueSubscription and withEventQueue, so both
        // bindings end up on one queue.
        String queue = unique("events");
        String addedKey = unique("added");
        UnifiedHandler handler = UnifiedHandler.builder()
                .addEventQueueSubscription(QueueSubscription.builder(queue, List.of(addedKey)).isAutoDeleted(true).build())
                .addEventHandler(EventMessage.class, (sender, message) -> received.add(message), type -> true)
                .build();
        MessageBrokerClient client = start(MessageBrokerClient.builder(connection)
                .withEventQueue(queue, true, key)
                .messageHandlers(List.of(() -> handler)));

        // Sent first, and so expected first, since the assertions below read both messages from
        // one queue in order.
        client.send(event("by added key"), addedKey);
        client.send(event("by own key"), key);

        assertEquals("by added key", next(received).getBody().asText());
        assertEquals("by own key", next(received).getBody().asText());
    }

    @Test
    void handlerGetsOnlyTheTypesItsPredicateTakes() throws Exception {
        // The predicate receives the message type; only "Wanted" passes.
        UnifiedHandler handler = UnifiedHandler.builder()
                .addEventHandler(EventMessage.class, (sender, message) -> received.add(message), "Wanted"::equals)
                .build();
        MessageBrokerClient client = start(MessageBrokerClient.builder(connection)
                .withEventQueue(unique("events"), true, key)
                .messageHandlers(List.of(() -> handler)));

        // "Other" goes out before "Wanted" on the same queue, so if it were delivered it would
        // already be in received by the time "Wanted" is taken; the isEmpty check relies on this
        // order.
        client.send(EventMessage.builder().type("Other").build(), key);
        client.send(EventMessage.builder().type("Wanted").build(), key);

        assertEquals("Wanted", next(received).getType());
        assertTrue(received.isEmpty());
    }

    @Test
    void directProcessingDeliversToItsHandler() throws Exception {
        // The client is built with no queues; direct processing is registered after it starts.
        MessageBrokerClient client = start(MessageBrokerClient.builder(connection));
        // The returned processor is stopped when the test ends.
        stopLater(client.registerDirectProcessing(ExchangeType.UPDATE,
                DirectQueue.builder().name(unique("direct")).isAutoDeleted(true).routingKey(key).build(),
                () -> UnifiedHandler.builder()
                        .addUpdateHandler(UpdateMessage.class, (sender, message) -> received.add(message), type -> true)
                        .build()), MessageProcessor::stop);

        client.send(UpdateMessage.builder().actionType(ActionType.DELETE).build(), key);

        // The cast is needed because received holds BrokerMessage.
        assertEquals(ActionType.DELETE, ((UpdateMessage) next(received)).getActionType());
    }

    @Test
    void bindingSubscribedOnTheConnectionDeliversToItsHandler() throws Exception {
        // Builds the lower-level wiring by hand: a sender, the declared event exchange, a
        // processor, and a binding that joins them.
        MessageBrokerSender sender = sender(connection);
        connection.declareExchange(new DefaultEventExchange());
        EventMessageProcessor processor = stopLater(new EventMessageProcessor(connection, sender),
                EventMessageProcessor::stop);
        connection.subscribe(SubscriptionBinding.builder()
                .exchange(new DefaultEventExchange())
                .queueSubscription(QueueSubscription.builder(unique("low-level"), List.of(key)).isAutoDeleted(true).build())
                .build()
                .handler(EventMessage.class, (brokerSender, message) -> received.add(message), type -> true)
                .processor(processor)
                .build());

        sender.send(event("low level"), key);

        assertEquals("low level", next(received).getBody().asText());
    }

    @Test
    void requeueRequestedDeliversAgainWhileFatalDropsTheMessage() throws Exception {
        AtomicInteger deliveries = new AtomicInteger();
        UnifiedHandler handler = UnifiedHandler.builder()
                .addEventHandler(EventMessage.class, (sender, message) -> {
                    String body = message.getBody().asText();
                    // The && short-circuits, so only bodies starting with "again" touch the
                    // counter here. The first delivery makes it 1 and throws a requeue exception.
                    // The redelivery makes it 2 and falls through to received.
                    if (body.startsWith("again") && deliveries.incrementAndGet() == 1) {
                        throw new MessageBrokerRequeueRequiredException("not yet");
                    }
                    // Each delivery of "poison" counts once and throws a fatal exception, so any
                    // redelivery would push the final count above 3.
                    if (body.equals("poison")) {
                        deliveries.incrementAndGet();
                        throw new MessageBrokerFatalException("never");
                    }
                    received.add(message);
                }, type -> true)
                .build();
        MessageBrokerClient client = start(MessageBrokerClient.builder(connection)
                .withEventQueue(unique("events"), true, key)
                .messageHandlers(List.of(() -> handler)));

        client.send(event("again"), key);
        assertEquals("again", next(received).getBody().asText());
        // 2 means one refused delivery and one accepted redelivery.
        assertEquals(2, deliveries.get());

        client.send(event("poison"), key);
        client.send(event("after poison"), key);
        // Getting "after poison" shows that the queue kept going past the fatal failure.
        assertEquals("after poison", next(received).getBody().asText());
        // A further message after the poison gives any redelivery of it another chance to show up
        // in the count before the count is checked.
        client.send(event("last"), key);
        assertEquals("last", next(received).getBody().asText());
        // 3 is made up of 2 from "again" and 1 from "poison"; "after poison" and "last" never
        // touch the counter.
        assertEquals(3, deliveries.get());
    }
}
