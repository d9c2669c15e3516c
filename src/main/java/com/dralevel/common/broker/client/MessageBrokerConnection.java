/*
 * Wraps one RabbitMQ connection made through Spring AMQP. It builds a
 * ThreadChannelConnectionFactory, with optional TLS, and connects at once. It declares exchanges,
 * queues and bindings through a RabbitAdmin and wires message processors' listener containers to
 * the connection. Each queue and binding declared through declareQueues is recorded in
 * declaredQueues and declaredBindings under recoveryMonitor. When a connection with the configured
 * name is created again, RecoveringConnectionListener re-declares the recoverable ones, removes
 * the rest from registered containers and runs the added recovery handlers. Listeners are wrapped
 * so they only see events for connections whose client-provided name matches the configured one,
 * and isOpen follows the latest event.
 */
package com.dralevel.common.broker.client;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownSignalException;
import com.dralevel.common.broker.client.core.bindings.AbstractSubscriptionBinding;
import com.dralevel.common.broker.client.core.bindings.ReplyingSubscriptionBinding;
import com.dralevel.common.broker.client.core.bindings.SubscriptionBinding;
import com.dralevel.common.broker.client.core.bindings.SubscriptionBindingVisitor;
import com.dralevel.common.broker.client.core.connection.ConnectionProperties;
import com.dralevel.common.broker.client.core.processor.AbstractMessageProcessor;
import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.processor.ReplyingMessageProcessor;
import com.dralevel.common.broker.client.core.queue.DirectQueue;
import com.dralevel.common.broker.client.core.queue.MessageQueue;
import com.dralevel.common.broker.client.exception.MessageBrokerConnectionException;
import com.dralevel.common.entities.security.AbstractSSLProperties;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.AbstractConnectionFactory;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionListener;
import org.springframework.amqp.rabbit.connection.SimplePropertyValueConnectionNameStrategy;
import org.springframework.amqp.rabbit.connection.ThreadChannelConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.lang.NonNull;

/**
 * Each instance owns its own factory, admin and recovery bookkeeping. Calls that change the
 * bookkeeping take recoveryMonitor, so they never interleave with a recovery pass running on a
 * connection thread.
 */
@SuppressWarnings({"unused", "UnusedReturnValue", "RedundantSuppression"})
public class MessageBrokerConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageBrokerConnection.class);

    private final ConnectionProperties connectionProperties;
    private final AbstractConnectionFactory connectionFactory;
    private final AmqpAdmin amqpAdmin;
    private final Jackson2JsonMessageConverter jackson2JsonMessageConverter;

    // Processors whose listener container has been started by this connection. The weak keys let
    // an entry vanish once nothing else holds the processor. Because the set is synchronized,
    // iterating it needs a lock on the set itself, as in unsubscribeFromUnrecoverableQueues.
    private final Set<AbstractMessageProcessor> registeredProcessors =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    // Run in insertion order after each recovery; the same handler added twice runs twice.
    private final List<ConnectionRecoveryHandler> recoveryHandlers = new ArrayList<>();
    // Keyed by queue name, so declaring a queue with a name already present replaces the stored
    // MessageQueue.
    private final Map<String, MessageQueue> declaredQueues = new HashMap<>();
    // Routing keys per exchange/queue pair. Repeated declarations for the same names merge into
    // one set, so each binding is re-declared once during recovery.
    private final Map<BindingKey, Set<String>> declaredBindings = new HashMap<>();

    // Guards recoveryHandlers, declaredQueues and declaredBindings, and serializes container start
    // and queue additions with recovery.
    private final Object recoveryMonitor = new Object();
    // Written by listener callbacks on connection threads and read by callers, hence volatile.
    private volatile boolean isOpen = false;

    // Gives one first try plus up to attempts retries, 10 seconds apart. For example, attempts = 2
    // yields three tries: retry goes 1, 2, 3, and the third failure sees 3 > 2 and returns empty
    // after 20 seconds of waiting. Zero or a negative value means a single try. Only AmqpException
    // is retried; any other exception propagates.
    public static Optional<MessageBrokerConnection> tryOpening(final ConnectionProperties props,
                                                               int attempts) {
        int retry = 1;
        while (true) {
            try {
                return Optional.of(new MessageBrokerConnection(props));
            } catch (AmqpException e) {
                LOGGER.error("Error connecting to Message Broker", e);
                if (retry > attempts) {
                    LOGGER.error("There is no connection to Message Broker. Exit ...");
                    return Optional.empty();
                }
                retry++;
                LOGGER.info("Retrying connect to Message Broker in 10 seconds ...");
                // An interrupted wait is only logged, and the next attempt follows at once.
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException ex) {
                    LOGGER.error("Service Main App shutdown wait error", ex);
                }
            }
        }
    }

    // Same as the two-argument constructor with no caller listeners.
    public MessageBrokerConnection(final ConnectionProperties connectionProperties) {
        this(connectionProperties, Collections.emptyList());
    }

    public MessageBrokerConnection(final ConnectionProperties connectionProperties,
                                   final List<ConnectionListener> listeners) {
        LOGGER.debug("Message Broker connection initialization: {}", connectionProperties);
        // Must be assigned before init, which reads the properties and connects. A connect failure
        // surfaces from here as the AmqpException that tryOpening catches.
        this.connectionProperties = connectionProperties;
        connectionFactory = init(listeners);
        // Created after the first connection exists. The recovery listener's first onCreate finds
        // both recording collections empty and does not touch the admin, which is still null at
        // that point.
        amqpAdmin = new RabbitAdmin(connectionFactory);
        jackson2JsonMessageConverter = new Jackson2JsonMessageConverter();
        LOGGER.debug("Message Broker connection has been initialized");
    }

    // Not recorded for recovery; only queues and bindings are re-declared after a reconnect.
    public void declareExchange(final Exchange exchange) {
        amqpAdmin.declareExchange(exchange);
        LOGGER.debug("Topic Exchange '{}' initialized successfully: {}", exchange.getName(), exchange);
    }
    // Copies host, port, credentials and optional virtual host and TLS into a raw RabbitMQ
    // factory. It wraps that in a ThreadChannelConnectionFactory, registers the listeners and
    // opens the connection before returning.
    private AbstractConnectionFactory init(final List<ConnectionListener> listeners) {
        final ConnectionFactory connectionFactory = new ConnectionFactory();
        connectionFactory.setHost(connectionProperties.getHost());
        connectionFactory.setPort(connectionProperties.getPort());
        connectionFactory.setUsername(connectionProperties.getUsername());
        connectionFactory.setPassword(connectionProperties.getPassword());

        //Disabling native rabbitmq automatic recovery
        connectionFactory.setAutomaticRecoveryEnabled(false);

        // Left at the client default when no virtual host is configured.
        Optional.ofNullable(connectionProperties.getVirtualHost()).ifPresent(connectionFactory::setVirtualHost);

        // TLS is used only when SSL properties are present and enabled.
        Optional.ofNullable(connectionProperties.getSslProperties())
                .filter(AbstractSSLProperties::getEnabled)
                .ifPresent(sslProperties -> connectionFactory.useSslProtocol(initSSLContext(sslProperties)));

        final ThreadChannelConnectionFactory threadChannelConnectionFactory =
                new ThreadChannelConnectionFactory(connectionFactory);

        // The client-provided name set here is what DelegatingConnectionListener compares against
        // to filter events.
        threadChannelConnectionFactory.setConnectionNameStrategy(
                new SimplePropertyValueConnectionNameStrategy(connectionProperties.getConnectionName()));

        //Set to 30 seconds
        threadChannelConnectionFactory.setConnectionTimeout(30000);

        //Use dedicated thread pool if specified
        Optional.ofNullable(connectionProperties.getExecutor()).ifPresent(threadChannelConnectionFactory::setExecutor);

        // Added ahead of the caller's listeners, and before the connection is created, so it sees
        // the very first onCreate.
        threadChannelConnectionFactory.addConnectionListener(
                new DelegatingConnectionListener(new RecoveringConnectionListener()));

        listeners.stream()
                .map(DelegatingConnectionListener::new)
                .forEach(threadChannelConnectionFactory::addConnectionListener);

        //Establish the connection eagerly
        threadChannelConnectionFactory.createConnection();

        // Applied only when the setting is present. Confirms go on the separate publisher factory
        // when one exists, otherwise on the main factory.
        Optional.ofNullable(connectionProperties.getEnableConfirms())
                .ifPresent(enableConfirms -> {
                    final ThreadChannelConnectionFactory publisherFactory =
                            (ThreadChannelConnectionFactory) threadChannelConnectionFactory.getPublisherConnectionFactory();
                    Objects.requireNonNullElse(publisherFactory, threadChannelConnectionFactory)
                            .setSimplePublisherConfirms(enableConfirms);
                });

        LOGGER.debug("Message Broker connectionFactory factory has been created: {}",
                threadChannelConnectionFactory);
        return threadChannelConnectionFactory;
    }

    // Requires a key store: a missing one throws at once. The key store is loaded as PKCS12 and
    // feeds SunX509 key managers into a TLSv1.2 context. Without a trust store, null trust
    // managers make the context use the JVM's default trust. Checked failures are logged and
    // rethrown as MessageBrokerConnectionException; the stream is closed either way.
    private SSLContext initSSLContext(final AbstractSSLProperties sslProperties) {
        try (InputStream is = sslProperties.keyStoreAsStream()
                .orElseThrow(() -> new MessageBrokerConnectionException("Key store is missing"))) {
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(is, sslProperties.getKeyStorePassword());
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, sslProperties.getPrivateKeyPassword());
            final SSLContext context = SSLContext.getInstance("TLSv1.2");
            final Optional<TrustManagerFactory> trustManagerFactory = initTrustStore(sslProperties);
            context.init(
                    kmf.getKeyManagers(),
                    trustManagerFactory.map(TrustManagerFactory::getTrustManagers).orElse(null),
                    null
            );
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException
                | KeyStoreException | UnrecoverableKeyException | IOException e) {
            LOGGER.error("Message Broker TLS connection initialization error", e);
            throw new MessageBrokerConnectionException("Message Broker TLS connection initialization error", e);
        }
    }

    // Returns empty when no trust store stream is supplied. Otherwise it loads the stream as
    // PKCS12 into SunX509 trust managers. IOException is turned into
    // MessageBrokerConnectionException here, so the caller's IOException branch only sees key
    // store errors.
    private Optional<TrustManagerFactory> initTrustStore(final AbstractSSLProperties sslProperties)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        try {
            final Optional<InputStream> isOpt = sslProperties.trustStoreAsStream();
            if (isOpt.isPresent()) {
                try (InputStream is = isOpt.get()) {
                    final KeyStore ts = KeyStore.getInstance("PKCS12");
                    ts.load(is, sslProperties.getTrustStorePassword());
                    final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
                    trustManagerFactory.init(ts);
                    return Optional.of(trustManagerFactory);
                }
            }
            return Optional.empty();
        } catch (IOException e) {
            throw new MessageBrokerConnectionException("Message Broker TLS connection initialization error", e);
        }
    }

    // Declares one queue with its routing keys on the exchange and returns the resulting Queue.
    protected Queue declareDirectQueue(final Exchange exchange, final DirectQueue directQueue) {
        return declareQueues(exchange, Collections.singleton(directQueue)).stream().findFirst()
                .orElseThrow(() -> new MessageBrokerConnectionException(
                        "Error declaring queue and binding it to Request/Response Exchanges"));
    }

    // Declares each queue, then binds it once per routing key, recording every step for recovery.
    // The monitor is held per step rather than for the whole call, so a recovery may run between a
    // queue and its bindings. For example, a queue "q" with keys "a", "b" on exchange X records
    // {(X, q): {a, b}}; a later call adding key "c" extends it to {a, b, c}.
    public List<Queue> declareQueues(final Exchange exchange,
                                     final Set<? extends MessageQueue> messageQueues) {
        LOGGER.debug("Declaring queues: {}", messageQueues);
        List<Queue> queues = new ArrayList<>();
        messageQueues.forEach(messageQueue -> {
            final Queue queue;
            synchronized (recoveryMonitor) {
                queue = doDeclareQueue(messageQueue);
                declaredQueues.put(messageQueue.getName(), messageQueue);
            }
            messageQueue.getRoutingKeys().forEach(routingKey -> {
                synchronized (recoveryMonitor) {
                    doDeclareBinding(exchange, queue, routingKey);
                    declaredBindings.computeIfAbsent(new BindingKey(exchange, queue), key -> new HashSet<>())
                            .add(routingKey);
                }
            });
            queues.add(queue);
        });
        return queues;
    }

    // Builds the Queue from the MessageQueue flags with an empty argument map. Recovery calls it
    // again with the stored MessageQueue, so the re-declared queue has the same settings.
    private Queue doDeclareQueue(MessageQueue messageQueue) {
        final Queue queue = new Queue(messageQueue.getName(),
                messageQueue.isDurable(),
                messageQueue.isExclusive(),
                messageQueue.isAutoDeleted(),
                new HashMap<>());
        amqpAdmin.declareQueue(queue);
        LOGGER.debug("Queue initialized successfully: " + queue);
        return queue;
    }

    // Binding without arguments. Recovery calls it again for each recorded routing key.
    private Binding doDeclareBinding(Exchange exchange, Queue queue, String routingKey) {
        Binding binding = BindingBuilder.bind(queue)
                .to(exchange)
                .with(routingKey)
                .noargs();
        amqpAdmin.declareBinding(binding);
        LOGGER.debug("Binding '{}' initialized successfully: {}", exchange, binding);
        return binding;
    }

    // Synchronized so the contains/start/add sequence on registeredProcessors cannot race between
    // subscribers. The visitor registers the binding's handlers on its processor according to the
    // binding type. Afterwards the queues for every exchange are declared and handed to the
    // processor's container.
    public synchronized void subscribe(final AbstractSubscriptionBinding subscriptionBinding) {
        subscriptionBinding.accept(new SubscriptionBindingVisitor<Void>() {

            @Override
            public Void visit(ReplyingSubscriptionBinding subscriptionBinding) {
                final ReplyingMessageProcessor<?, ?> messageProcessor = subscriptionBinding.getMessageProcessor();
                subscriptionBinding.getHandlers().forEach(messageProcessor::addHandler);
                return null;
            }

            @Override
            public Void visit(SubscriptionBinding subscriptionBinding) {
                final MessageProcessor<?> messageProcessor = subscriptionBinding.getMessageProcessor();
                subscriptionBinding.getHandlers().forEach(messageProcessor::addMessageHandler);
                return null;
            }

        });
        final AbstractMessageProcessor messageProcessor = subscriptionBinding.getMessageProcessor();
        // A queue bound to several exchanges comes back once per exchange. For example, "orders"
        // on exchanges A and B appears twice and only the first is kept.
        Set<String> seenQueues = new HashSet<>();
        List<Queue> declaredQueues = subscriptionBinding.getExchangeWithQueues().stream()
                .map(exchangeWithQueues -> declareQueues(exchangeWithQueues.getExchange(), exchangeWithQueues.getQueues()))
                .flatMap(Collection::stream)
                .filter(queue -> seenQueues.add(queue.getName()))
                .collect(Collectors.toList());
        // Queues are added before any start, so a new container starts with them; for a running
        // container they are added live.
        addQueues(declaredQueues, messageProcessor);

        // Only the first subscribe for a processor starts its container. After
        // unregisterMessageProcessor, a later subscribe starts it again.
        if (!registeredProcessors.contains(messageProcessor)) {
            startMessageListener(messageProcessor);
            registeredProcessors.add(messageProcessor);
        }
    }

    // Points the processor's container at this factory with manual acknowledgement, so the
    // processor must ack through the channel it is given. Message bodies are converted with
    // Jackson JSON and passed to the processor's "process" method.
    private void startMessageListener(AbstractMessageProcessor messageProcessor) {
        final AbstractMessageListenerContainer simpleMessageListenerContainer =
                messageProcessor.getMessageContainer();
        simpleMessageListenerContainer.setConnectionFactory(connectionFactory);
        simpleMessageListenerContainer.setAcknowledgeMode(AcknowledgeMode.MANUAL);

        MessageListenerAdapter messageListenerAdapter =
                new MessageListenerAdapter(messageProcessor, "process") {
                    @Override
                    protected Object[] buildListenerArguments(Object extractedMessage, Channel channel,
                                                              Message message) {
                        // Hands process three arguments (converted body, channel, raw message)
                        // instead of the adapter's default argument list.
                        return new Object[]{extractedMessage, channel, message};
                    }
                };
        messageListenerAdapter.setMessageConverter(jackson2JsonMessageConverter);
        simpleMessageListenerContainer.setMessageListener(messageListenerAdapter);
        // Start holds the monitor so it cannot overlap a recovery pass.
        synchronized (recoveryMonitor) {
            simpleMessageListenerContainer.start();
        }
    }

    // Compares by queue name with what the container already listens to and adds only the rest;
    // nothing is called when no name is new.
    private void addQueues(List<Queue> queues, AbstractMessageProcessor messageProcessor) {
        AbstractMessageListenerContainer messageContainer = messageProcessor.getMessageContainer();
        Set<String> knownQueues = new HashSet<>(Arrays.asList(messageContainer.getQueueNames()));
        List<Queue> newQueues = queues.stream()
                .filter(queue -> !knownQueues.contains(queue.getName()))
                .collect(Collectors.toList());
        if (!newQueues.isEmpty()) {
            synchronized (recoveryMonitor) {
                messageContainer.addQueues(newQueues.toArray(Queue[]::new));
            }
        }
    }

    // Deletes the queue on the broker and forgets it and its bindings, so recovery will not
    // re-create it. Listener containers are left unchanged.
    protected void deleteQueue(final MessageQueue queue) {
        LOGGER.debug("Deleting queue: {}", queue.getName());
        synchronized (recoveryMonitor) {
            amqpAdmin.deleteQueue(queue.getName());
            declaredBindings.keySet()
                    .removeIf(bindingKey -> bindingKey.getQueue().getName().equals(queue.getName()));
            declaredQueues.remove(queue.getName());
        }
    }

    // Acts only if the processor was registered. It forgets every queue the container currently
    // listens to, plus their bindings, so recovery no longer re-declares them. The container is
    // not stopped and the queues are not deleted on the broker.
    public void unregisterMessageProcessor(final AbstractMessageProcessor messageProcessor) {
        if (registeredProcessors.remove(messageProcessor)) {
            Set<String> queues = Arrays.stream(messageProcessor.getMessageContainer().getQueueNames())
                    .collect(Collectors.toSet());
            synchronized (recoveryMonitor) {
                declaredBindings.keySet()
                        .removeIf(bindingKey -> queues.contains(bindingKey.getQueue().getName()));
                queues.forEach(declaredQueues::remove);
            }
        }
    }

    // Handlers receive the new connection after each recovery pass.
    public void addRecoveryHandlers(Collection<ConnectionRecoveryHandler> recoveryHandlers) {
        synchronized (recoveryMonitor) {
            this.recoveryHandlers.addAll(recoveryHandlers);
        }
    }

    public ConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }

    public AbstractConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    // Reflects the latest listener event; after a reconnect it turns true only once recovery has
    // finished.
    public boolean isOpen() {
        return isOpen;
    }

    // Wrapped like the constructor listeners, so only events for the configured connection name
    // reach it, apart from onFailed.
    public void addConnectionListener(final ConnectionListener connectionListener) {
        connectionFactory.addConnectionListener(new DelegatingConnectionListener(connectionListener));
    }

    // Closes the calling thread's channel, destroys the factory and then clears its listeners.
    // isOpen is set to false directly at the end, whatever events were delivered.
    @PreDestroy
    public void stop() {
        LOGGER.debug("Stopping Message Broker Connection ...");
        if (connectionFactory instanceof ThreadChannelConnectionFactory) {
            ((ThreadChannelConnectionFactory) connectionFactory).closeThreadChannel();
        }
        connectionFactory.destroy();
        connectionFactory.clearConnectionListeners();
        LOGGER.debug("Message Broker Connection stopped successfully");
        isOpen = false;
    }

    // Forwards events only for connections whose client-provided name equals the configured name;
    // a connection without a delegate or without a name never matches.
    private class DelegatingConnectionListener implements ConnectionListener {

        private final ConnectionListener delegate;

        public DelegatingConnectionListener(ConnectionListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onCreate(Connection connection) {
            if (connectionNameMatches(connection)) {
                delegate.onCreate(connection);
            }
        }

        @Override
        public void onClose(Connection connection) {
            if (connectionNameMatches(connection)) {
                delegate.onClose(connection);
            }
        }

        @Override
        public void onShutDown(ShutdownSignalException signal) {
            // Only a hard error concerns the whole connection and carries a connection as its
            // reference. A channel-level shutdown is dropped here, and the cast is only reached
            // for connection errors.
            if (signal.isHardError()) {
                com.rabbitmq.client.Connection connection = (com.rabbitmq.client.Connection) signal.getReference();
                if (connectionNameMatches(connection)) {
                    delegate.onShutDown(signal);
                }
            }
        }

        @Override
        public void onFailed(Exception exception) {
            // A failed attempt has no connection to compare names against, so it is always
            // forwarded.
            delegate.onFailed(exception);
        }

        private boolean connectionNameMatches(final Connection connection) {
            return Optional.ofNullable(connection.getDelegate())
                    .map(this::connectionNameMatches)
                    .orElse(false);
        }

        private boolean connectionNameMatches(final com.rabbitmq.client.Connection connection) {
            return Optional.ofNullable(connection.getClientProvidedName())
                    .map(connectionName -> MessageBrokerConnection.this.connectionProperties
                            .getConnectionName().equals(connectionName)).orElse(false);
        }
    }

    // Performs recovery whenever a matching connection is created and keeps isOpen in step with
    // connection events.
    private class RecoveringConnectionListener implements ConnectionListener {

        @Override
        public void onCreate(final @NonNull Connection connection) {
            synchronized (recoveryMonitor) {
                // Skipped when nothing was ever recorded, which is always the case for the
                // connection made during construction.
                if (!declaredQueues.isEmpty() || !recoveryHandlers.isEmpty()) {
                    doRecovery(connection);
                }
            }
            // Set outside the monitor and after recovery; if recovery throws, this is not reached.
            isOpen = true;
        }

        @Override
        public void onClose(final @NonNull Connection connection) {
            LOGGER.info("Broker connection \"{}\" closed", connectionProperties.getConnectionName());
            isOpen = false;
        }

        @Override
        public void onShutDown(final @NonNull ShutdownSignalException signal) {
            // Shutdowns the application asked for are not logged, yet the flag is cleared either
            // way.
            if (!signal.isInitiatedByApplication()) {
                LOGGER.info("Broker connection \"{}\" force closed", connectionProperties.getConnectionName());
            }
            isOpen = false;
        }

        @Override
        public void onFailed(final @NonNull Exception exception) {
            LOGGER.error("Failed to establish connection with message broker", exception);
            isOpen = false;
        }

        /**
         * Runs with recoveryMonitor held by onCreate. Queues come first because bindings need
         * them, then the unrecoverable queues are dropped, then handlers run. For example, with
         * recorded queues a (recoverable) and b (not), a and its bindings are re-declared, and b
         * is removed from every registered container and forgotten with its bindings.
         */
        private void doRecovery(final Connection connection) {
            LOGGER.info("Recovery started for broker connection \"{}\"", connectionProperties.getConnectionName());
            Map<String, MessageQueue> recoverableQueues = declaredQueues.entrySet().stream()
                    .filter(entry -> entry.getValue().isRecoverable())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            recoverQueues(recoverableQueues);
            recoverBindings(recoverableQueues);
            unsubscribeFromUnrecoverableQueues(recoverableQueues);
            runRecoveryHandlers(connection);
            LOGGER.info("Recovery completed for broker connection \"{}\"", connectionProperties.getConnectionName());
        }

        /**
         * Re-declares each recoverable queue with the settings it was first declared with.
         */
        private void recoverQueues(Map<String, MessageQueue> recoverableQueues) {
            recoverableQueues.values().forEach(queue -> {
                LOGGER.debug("Recovering connection \"{}\". Re-declaring queue \"{}\"",
                        connectionProperties.getConnectionName(), queue.getName());
                doDeclareQueue(queue);
            });
        }

        /**
         * Re-declares every recorded routing key whose queue is recoverable; bindings of other
         * queues are skipped.
         */
        private void recoverBindings(Map<String, MessageQueue> recoverableQueues) {
            declaredBindings.entrySet().stream()
                    .filter(entry -> recoverableQueues.containsKey(entry.getKey().getQueue().getName()))
                    .forEach(entry -> entry.getValue().forEach(routingKey -> {
                        LOGGER.debug("Recovering connection \"{}\". Re-declaring binding. " +
                                        "Exchange: \"{}\", queue: \"{}\", routing key: \"{}\"",
                                connectionProperties.getConnectionName(),
                                entry.getKey().getExchange().getName(),
                                entry.getKey().getQueue().getName(), routingKey);
                        doDeclareBinding(entry.getKey().getExchange(), entry.getKey().getQueue(), routingKey);
                    }));
        }

        /**
         * Detaches queues not marked recoverable from every registered container and erases their
         * records, so later recoveries ignore them. Nothing is deleted on the broker.
         */
        private void unsubscribeFromUnrecoverableQueues(Map<String, MessageQueue> recoverableQueues) {
            Set<String> unrecoverableQueues = new HashSet<>(declaredQueues.keySet());
            unrecoverableQueues.removeAll(recoverableQueues.keySet());
            if (!unrecoverableQueues.isEmpty()) {
                LOGGER.debug("Recovering connection \"{}\". Unsubscribing from unrecoverable queues: {}",
                        connectionProperties.getConnectionName(),
                        unrecoverableQueues);
                // Iterating a synchronized set needs this lock on the set itself.
                synchronized (registeredProcessors) {
                    registeredProcessors.stream()
                            .map(AbstractMessageProcessor::getMessageContainer)
                            .forEach(container -> container.removeQueueNames(unrecoverableQueues.toArray(new String[0])));
                }
                declaredBindings.keySet().removeIf(bindingKey -> unrecoverableQueues.contains(bindingKey.getQueue().getName()));
                unrecoverableQueues.forEach(declaredQueues::remove);
            }
        }

        /**
         * Handlers run in insertion order. An exception from one propagates out of onCreate,
         * skipping the rest and the isOpen update.
         */
        private void runRecoveryHandlers(final Connection connection) {
            LOGGER.debug("Recovering connection \"{}\". Running recovery handlers",
                    connectionProperties.getConnectionName());
            recoveryHandlers.forEach(handler -> handler.accept(connection));
        }

    }

    // Identifies a binding target by exchange name and queue name only. Different Exchange or
    // Queue objects with equal names share one entry, and the stored objects are the ones from the
    // first declaration.
    private static class BindingKey {

        private final Exchange exchange;
        private final Queue queue;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BindingKey that = (BindingKey) o;
            return Objects.equals(exchange.getName(), that.exchange.getName())
                    && Objects.equals(queue.getName(), that.queue.getName());
        }

        @Override
        public int hashCode() {
            // Uses the same two names as equals, keeping hashing consistent with equality.
            return Objects.hash(exchange.getName(), queue.getName());
        }

        public BindingKey(Exchange exchange, Queue queue) {
            this.exchange = exchange;
            this.queue = queue;
        }

        public Exchange getExchange() {
            return exchange;
        }

        public Queue getQueue() {
            return queue;
        }
    }

}
