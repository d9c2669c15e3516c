/*
 * Checks that a client survives the broker closing its connection. After the close, the recovery
 * handlers must run and messages must flow again through a named event queue and an unnamed direct
 * queue. A queue marked as not recoverable must be dropped from its listener container. The test
 * finds the connection on the broker by its connection name with rabbitmqctl, so that tool must be
 * on the path and able to reach the same broker.
 */
package com.dralevel.common.broker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.broker.client.core.connection.ConnectionProperties;
import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.queue.DirectQueue;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.EventMessage;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RecoveryTest extends BrokerTest {

    /**
     * Holds the body text of each received event; all three queues' handlers share it.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Test
    void reconnectsRedeclaresAndDropsUnrecoverableQueues() throws Exception {
        ConnectionProperties properties = settings().build();
        MessageBrokerConnection connection = open(properties);
        CountDownLatch recovered = new CountDownLatch(1);
        String namedKey = unique("named");
        String unnamedKey = unique("unnamed");
        // Builds a new UnifiedHandler each time it is called, and every event's body text goes to
        // received.
        UnifiedMessageHandler handler = () -> UnifiedHandler.builder()
                .addEventHandler(EventMessage.class, (sender, message) -> received.add(message.getBody().asText()),
                        type -> true)
                .build();
        // The recovery handler counts the latch down, so the test can wait until recovery is done.
        MessageBrokerClient client = start(MessageBrokerClient.builder(connection)
                .withEventQueue(unique("named"), true, namedKey)
                .messageHandlers(List.of(handler))
                .connectionRecoveryHandlers(List.of(recoveredConnection -> recovered.countDown())));
        // A direct queue given only a routing key and no name. stopLater makes its processor stop
        // before the client does.
        stopLater(client.registerDirectProcessing(ExchangeType.EVENT,
                DirectQueue.builder().isAutoDeleted(true).routingKey(unnamedKey).build(), handler),
                MessageProcessor::stop);
        String unrecoverableQueue = unique("unrecoverable");
        // Named and marked as not recoverable. After recovery, this name is expected to be gone
        // from its processor's container.
        MessageProcessor<?> unrecoverable = stopLater(client.registerDirectProcessing(ExchangeType.EVENT,
                DirectQueue.builder().name(unrecoverableQueue).isAutoDeleted(true).isRecoverable(false)
                        .routingKey(unique("unrecoverable")).build(), handler), MessageProcessor::stop);
        // Both recoverable paths must work before the drop, so a failure afterwards is due to
        // recovery.
        sendAndReceive(client, namedKey, unnamedKey);

        // The connection name from the built properties identifies this client's connection on the
        // broker.
        closeOnTheBroker(properties.getConnectionName());

        // Gives the client up to 60 seconds to reconnect and run its recovery handlers.
        assertTrue(recovered.await(60, TimeUnit.SECONDS), "recovery handlers did not run");
        sendAndReceive(client, namedKey, unnamedKey);
        assertFalse(Arrays.asList(unrecoverable.getMessageContainer().getQueueNames()).contains(unrecoverableQueue));
    }

    private void sendAndReceive(MessageBrokerClient client, String... keys) throws InterruptedException {
        // Each body is its own key, so the received text shows which queue delivered it. Nothing
        // is sent to the unrecoverable key.
        for (String key : keys) {
            client.send(EventMessage.builder().body(new TextNode(key)).build(), key);
            assertEquals(key, next(received));
        }
    }

    /**
     * Has the broker close the connection of that name, as when it drops a client.
     */
    private static void closeOnTheBroker(String connectionName) throws Exception {
        String pid = null;
        // Prints one line per connection, with the pid and the client properties separated by a
        // tab; -q leaves out the header.
        Process list = new ProcessBuilder("rabbitmqctl", "-q", "list_connections", "pid", "client_properties").start();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(list.getInputStream()))) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                // Matches the connection_name pair in the printed client properties; if several
                // lines match, the last one wins.
                if (line.contains("{\"connection_name\",\"" + connectionName + "\"}")) {
                    pid = line.split("\t")[0];
                }
            }
        }
        assertEquals(0, list.waitFor());
        // If no line matched, the pid is passed as the text null, close_connection then fails, and
        // the next assertion reports that failure.
        Process close = new ProcessBuilder("rabbitmqctl", "-q", "close_connection", String.valueOf(pid), "test")
                .inheritIO().start();
        assertEquals(0, close.waitFor());
    }
}
