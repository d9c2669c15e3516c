/*
 * Tests that extend this class hand each connection, client or sender they start to stopLater,
 * which pushes a matching stop action. After each test, stopAll pops and runs those actions, so
 * objects started later stop before the connections they depend on. Broker settings come from
 * environment variables and fall back to a local broker with the guest account.
 */
package com.dralevel.common.broker.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dralevel.common.broker.client.core.connection.ConnectionProperties;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;

/**
 * Base of the tests against the broker named by the BROKER_* settings: opens connections, gives
 * unique queue names and routing keys, and stops what a test started, last first.
 */
abstract class BrokerTest {

    /**
     * Stack of pending stop actions. Push and pop work on the same end, which gives last-in,
     * first-out order.
     */
    private final Deque<Runnable> stops = new ArrayDeque<>();

    static ConnectionProperties.ConnectionPropertiesBuilder settings() {
        return ConnectionProperties.builder()
                .host(setting("BROKER_HOST", "localhost"))
                .port(Integer.valueOf(setting("BROKER_PORT", "5672")))
                .username(setting("BROKER_USERNAME", "guest"))
                .password(setting("BROKER_PASSWORD", "guest"));
    }

    private static String setting(String name, String defaultValue) {
        // An unset variable gives null, which ofNullable turns into the default. A variable set to
        // an empty value is kept as it is.
        return Optional.ofNullable(System.getenv(name)).orElse(defaultValue);
    }

    static String unique(String prefix) {
        // The random UUID suffix keeps names and keys from clashing with other runs on the same
        // broker, e.g. Report.<uuid>.
        return prefix + "." + UUID.randomUUID();
    }

    static <T> T next(BlockingQueue<T> received) throws InterruptedException {
        // Waits up to 30 seconds. On timeout poll returns null, which the assertion turns into a
        // failure instead of a hang.
        T item = received.poll(30, TimeUnit.SECONDS);
        assertNotNull(item, "nothing received");
        return item;
    }

    MessageBrokerConnection open(ConnectionProperties properties) {
        return stopLater(new MessageBrokerConnection(properties), MessageBrokerConnection::stop);
    }

    MessageBrokerClient start(MessageBrokerClientBuilder builder) {
        return stopLater(builder.build(), MessageBrokerClient::stop);
    }

    MessageBrokerSender sender(MessageBrokerConnection connection) {
        return stopLater(new MessageBrokerSender(connection), MessageBrokerSender::stop);
    }

    <T> T stopLater(T started, Consumer<T> stop) {
        stops.push(() -> stop.accept(started));
        return started;
    }

    @AfterEach
    void stopAll() {
        while (!stops.isEmpty()) {
            stops.pop().run();
        }
    }
}
