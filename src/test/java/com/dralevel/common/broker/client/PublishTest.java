/*
 * Covers the ways messages leave a client: send on the exchange of the message's kind, confirmed
 * sending through MessageBrokerSender, and streaming through invoke or SingleThreadMessageSender.
 * The broker tests share one unique routing key and an event listener bound to it, which fills
 * received; receive then drains a given number of event bodies. The last two stream tests use a
 * MessageSender built by sending instead of a broker, so they can drive the stream's failure paths
 * directly.
 */
package com.dralevel.common.broker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dralevel.common.broker.client.core.exchanges.DefaultUpdateExchange;
import com.dralevel.common.broker.client.core.sender.MessageSender;
import com.dralevel.common.broker.client.core.sender.SingleThreadMessageSender;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.dto.BrokerMessage;
import com.dralevel.common.broker.client.dto.BrokerMessageBatch;
import com.dralevel.common.broker.client.dto.EventMessage;
import com.dralevel.common.broker.client.dto.UpdateMessage;
import com.dralevel.common.broker.client.exception.MessageBrokerClientException;
import com.fasterxml.jackson.databind.node.IntNode;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

class PublishTest extends BrokerTest {

    /**
     * Unique per test instance, so events from other runs do not reach this instance's listener.
     */
    private final String key = unique("key");
    private final BlockingQueue<EventMessage> received = new LinkedBlockingQueue<>();

    /**
     * Starts a client whose event queue is bound to key. Its handler accepts every type and adds
     * each event to received.
     */
    private MessageBrokerClient eventListener(MessageBrokerConnection connection) {
        UnifiedHandler handler = UnifiedHandler.builder()
                .addEventHandler(EventMessage.class, (sender, message) -> received.add(message), type -> true)
                .build();
        return start(MessageBrokerClient.builder(connection)
                .withEventQueue(unique("events"), true, key)
                .messageHandlers(List.of(() -> handler)));
    }

    private static EventMessage event(int number) {
        return EventMessage.builder().body(new IntNode(number)).build();
    }

    @Test
    void sendPublishesOnTheExchangeOfTheMessageKind() {
        MessageBrokerConnection connection = open(settings().build());
        MessageBrokerClient client = start(MessageBrokerClient.builder(connection));
        // An anonymous queue bound straight to the update exchange with no client handler, so the
        // raw message's exchange and routing key can be read.
        RabbitAdmin admin = new RabbitAdmin(connection.getConnectionFactory());
        AnonymousQueue queue = new AnonymousQueue();
        admin.declareQueue(queue);
        admin.declareBinding(BindingBuilder.bind(queue).to(new DefaultUpdateExchange()).with(key));

        client.send(UpdateMessage.builder().build(), key);

        // Waits up to 30 seconds; receive returns null on timeout.
        Message message = new RabbitTemplate(connection.getConnectionFactory()).receive(queue.getName(), 30_000);
        assertNotNull(message, "nothing received");
        assertEquals(DefaultUpdateExchange.NAME, message.getMessageProperties().getReceivedExchange());
        assertEquals(key, message.getMessageProperties().getReceivedRoutingKey());
    }

    @Test
    void confirmedPublishingDeliversEveryMessage() throws Exception {
        // Confirms must be enabled on the connection; the next test expects sendAndWaitForConfirm
        // to refuse to work without them.
        MessageBrokerConnection connection = open(settings().enableConfirms(true).build());
        eventListener(connection);
        MessageBrokerSender sender = sender(connection);

        sender.sendAndWaitForConfirm(event(1), key);
        // Each message in a batch carries its own routing key, and the whole batch is sent and
        // confirmed in a single call.
        sender.sendAndWaitForConfirm(new BrokerMessageBatch().add(event(2), key).add(event(3), key));

        // Compared as a set because the order of delivery is not checked.
        assertEquals(Set.of(1, 2, 3), receive(3));
    }

    @Test
    void confirmedPublishingNeedsConfirmsEnabled() {
        MessageBrokerSender sender = sender(open(settings().build()));

        MessageBrokerClientException e = assertThrows(MessageBrokerClientException.class,
                () -> sender.sendAndWaitForConfirm(event(1), key));
        assertEquals("Confirms are not enabled", e.getMessage());
    }

    @Test
    void streamDeliversMoreMessagesThanItsBuffer() throws Exception {
        MessageBrokerClient client = eventListener(open(settings().build()));

        // The producer writes 25 messages through the stream. Each message sets its own routing
        // key, because write takes none.
        client.invoke(stream -> {
            for (int number = 1; number <= 25; number++) {
                EventMessage message = event(number);
                message.setRoutingKey(key);
                stream.write(message);
            }
            // close marks the end of the stream for the sending side.
            stream.close();
        });

        assertEquals(25, receive(25).size());
    }

    @Test
    void streamStopsAndReportsAProducerThatFailsBeforeClosing() {
        List<BrokerMessage> sent = new CopyOnWriteArrayList<>();
        // Backed by a sender that records each message instead of publishing it.
        SingleThreadMessageSender streamSender = new SingleThreadMessageSender(sending(sent::add));

        // The preemptive timeout turns a hang, such as a sender waiting for a close that never
        // comes, into a failure after 10 seconds.
        CompletionException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                assertThrows(CompletionException.class, () -> streamSender.run(stream -> {
                    stream.write(event(1));
                    throw new IllegalStateException("producer broke");
                })));

        // The producer's exception is expected as the cause of the CompletionException. The one
        // message written before the failure is still expected to be sent.
        assertEquals("producer broke", e.getCause().getMessage());
        assertEquals(1, sent.size());
    }

    @Test
    void streamRefusesTheProducersLaterWritesOnceASendFails() throws Exception {
        // Every send throws, so the first message written fails to send.
        SingleThreadMessageSender streamSender = new SingleThreadMessageSender(sending(message -> {
            throw new MessageBrokerClientException("send failed");
        }));
        CompletableFuture<RuntimeException> producerEnd = new CompletableFuture<>();

        // run is expected to rethrow the send failure itself. Meanwhile, the producer's later
        // writes should fail, and the producer records that failure in producerEnd instead of
        // letting it escape.
        assertThrows(MessageBrokerClientException.class, () -> streamSender.run(stream -> {
            try {
                for (int number = 1; number <= 25; number++) {
                    stream.write(event(number));
                }
                // Completes with null only if all 25 writes went through, in which case the final
                // assertion fails.
                producerEnd.complete(null);
            } catch (RuntimeException e) {
                producerEnd.complete(e);
            }
        }));

        // Waits up to 10 seconds for the producer to finish, then expects its write to have been
        // refused with this message.
        assertEquals("Message stream is closed", producerEnd.get(10, TimeUnit.SECONDS).getMessage());
    }

    private static MessageSender<BrokerMessage> sending(Consumer<BrokerMessage> send) {
        // Passes each message to send and ignores the routing key; stop has nothing to release.
        return new MessageSender<>() {
            @Override
            public void send(BrokerMessage message, String routingKey) {
                send.accept(message);
            }

            @Override
            public void stop() {
            }
        };
    }

    private Set<Integer> receive(int count) throws InterruptedException {
        // A TreeSet sorts the numbers and drops duplicates, so a number received twice leaves the
        // set smaller than count.
        Set<Integer> numbers = new TreeSet<>();
        for (int i = 0; i < count; i++) {
            numbers.add(next(received).getBody().asInt());
        }
        return numbers;
    }
}
