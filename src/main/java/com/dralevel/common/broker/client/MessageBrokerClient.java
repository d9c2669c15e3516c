/*
 * Sets up a broker client over a MessageBrokerConnection. It declares a service, an event, an
 * update and a request exchange, merges the queue subscriptions that each UnifiedMessageHandler
 * declares into the configured queue lists, and then subscribes each queue group to its exchange
 * with one processor and the matching handlers. One MessageBrokerSender is created in the
 * constructor and handed to every processor, and send and invoke delegate to it.
 * registerDirectProcessing adds single-queue subscriptions after construction, and stop() shuts
 * down the constructor's processors and then the sender. The static builder method returns a
 * MessageBrokerClientBuilder, which collects the inputs and calls the protected constructor.
 */
package com.dralevel.common.broker.client;

import com.dralevel.common.broker.client.core.bindings.SubscriptionBinding;
import com.dralevel.common.broker.client.core.exchanges.DefaultEventExchange;
import com.dralevel.common.broker.client.core.exchanges.DefaultRequestExchange;
import com.dralevel.common.broker.client.core.exchanges.DefaultServiceExchange;
import com.dralevel.common.broker.client.core.exchanges.DefaultUpdateExchange;
import com.dralevel.common.broker.client.core.exchanges.MessageExchange;
import com.dralevel.common.broker.client.core.handler.MessageHandler;
import com.dralevel.common.broker.client.core.processor.AbstractMessageProcessor;
import com.dralevel.common.broker.client.core.processor.EventMessageProcessor;
import com.dralevel.common.broker.client.core.processor.MessageProcessor;
import com.dralevel.common.broker.client.core.processor.RequestResponseMessageProcessor;
import com.dralevel.common.broker.client.core.processor.ServiceMessageProcessor;
import com.dralevel.common.broker.client.core.processor.UpdateMessageProcessor;
import com.dralevel.common.broker.client.core.queue.AbstractMessageQueue;
import com.dralevel.common.broker.client.core.queue.DirectQueue;
import com.dralevel.common.broker.client.core.queue.EventQueue;
import com.dralevel.common.broker.client.core.queue.RequestQueue;
import com.dralevel.common.broker.client.core.queue.ServiceQueue;
import com.dralevel.common.broker.client.core.queue.UpdateQueue;
import com.dralevel.common.broker.client.core.sender.SendOperation;
import com.dralevel.common.broker.client.core.uni.QueueSubscription;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.BrokerMessage;
import com.dralevel.common.broker.client.enums.ExchangeType;
import com.dralevel.common.broker.client.exception.MessageBrokerClientException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBrokerClient {

    private final static Logger LOGGER = LoggerFactory.getLogger(MessageBrokerClient.class);

    /**
     * Used to register recovery handlers, declare exchanges and subscribe bindings, and passed to
     * every processor created here.
     */
    private final MessageBrokerConnection brokerConnection;
    /**
     * Created once in the constructor and shared by every processor, including those made by
     * registerDirectProcessing; stop() stops it after the processors.
     */
    private final MessageBrokerSender messageBrokerSender;
    /**
     * The processor fields cannot be final because they are assigned inside the constructor's
     * lambdas, which Java does not allow for final fields; each stays null if its queue list is
     * null, and stop() skips null ones.
     */
    private ServiceMessageProcessor serviceMessageProcessor;
    private EventMessageProcessor eventMessageProcessor;
    private UpdateMessageProcessor updateMessageProcessor;
    private RequestResponseMessageProcessor requestResponseMessageProcessor;

    /**
     * Each client owns its own exchange instances; the constructor declares all four before any
     * subscription, and registerDirectProcessing binds to these same instances.
     */
    private final MessageExchange serviceExchange = new DefaultServiceExchange();
    private final MessageExchange eventExchange = new DefaultEventExchange();
    private final MessageExchange updateExchange = new DefaultUpdateExchange();
    private final MessageExchange requestExchange = new DefaultRequestExchange();

    /**
     * A null connection makes the builder's constructor throw at once.
     */
    public static MessageBrokerClientBuilder builder(MessageBrokerConnection brokerConnection) {
        return new MessageBrokerClientBuilder(brokerConnection);
    }

    protected MessageBrokerClient(MessageBrokerConnection brokerConnection,
                               List<ServiceQueue> serviceQueues,
                               List<EventQueue> eventQueues,
                               List<UpdateQueue> updateQueues,
                               List<RequestQueue> requestQueues,
                               List<UnifiedMessageHandler> handlers,
                               List<ConnectionRecoveryHandler> connectionRecoveryHandlers) {
        LOGGER.debug("Message Broker Client initialization...");

        this.brokerConnection = brokerConnection;
        // The sender must exist before the processors below, since each processor receives it in
        // its constructor.
        this.messageBrokerSender = new MessageBrokerSender(this.brokerConnection);
        this.brokerConnection.addRecoveryHandlers(connectionRecoveryHandlers);

        // declare exchanges
        brokerConnection.declareExchange(this.serviceExchange);
        brokerConnection.declareExchange(this.eventExchange);
        brokerConnection.declareExchange(this.updateExchange);
        brokerConnection.declareExchange(this.requestExchange);

        // subscriptions
        handlers.stream()
                .map(UnifiedMessageHandler::getHandler)
                .forEach(handler -> {
                    // This merge pass must run before the bindings below, because it appends new
                    // queues to the same lists that the bindings then copy; a null subscription
                    // list from a handler is skipped.
                    Optional.ofNullable(handler.getEventQueuesSubscriptions())
                            .ifPresent(subscriptions -> addEventQueueSubscriptions(eventQueues, subscriptions));

                    Optional.ofNullable(handler.getServiceQueuesSubscriptions())
                            .ifPresent(subscriptions -> addServiceQueueSubscriptions(serviceQueues, subscriptions));

                    Optional.ofNullable(handler.getUpdateQueuesSubscriptions())
                            .ifPresent(subscriptions -> addUpdateQueueSubscriptions(updateQueues, subscriptions));

                    Optional.ofNullable(handler.getRequestQueuesSubscriptions())
                            .ifPresent(subscriptions -> addRequestQueueSubscriptions(requestQueues, subscriptions));

                    // Response subscriptions go into the request queue list, so response queues
                    // are bound to the request exchange and served by the request/response
                    // processor.
                    Optional.ofNullable(handler.getResponseQueuesSubscriptions())
                            .ifPresent(subscriptions -> addRequestQueueSubscriptions(requestQueues, subscriptions));
                });

        // service subscription
        Optional.ofNullable(serviceQueues).ifPresent(sQueues -> {
            // With the builder's lists this check always passes, so a processor is created and a
            // binding subscribed even when the service list is empty.
            this.serviceMessageProcessor = new ServiceMessageProcessor(brokerConnection, this.messageBrokerSender);

            // Service handlers from all unified handlers are pooled into one set, so a handler
            // that is equal to one already collected is kept once.
            Set<MessageHandler<?>> messageHandlers = handlers.stream()
                    .map(UnifiedMessageHandler::getHandler)
                    .flatMap(h -> h.getServiceMessageHandlers().stream())
                    .collect(Collectors.toSet());

            // The queues are copied into a HashSet, so equal queue objects appear once; the first
            // build() yields a stage that takes the handlers and processor, and the second build()
            // produces the binding.
            SubscriptionBinding binding = SubscriptionBinding.builder()
                    .exchange(this.serviceExchange)
                    .queues(new HashSet<>(sQueues))
                    .build()
                    .handlers(messageHandlers)
                    .processor(this.serviceMessageProcessor)
                    .build();

            // All service queues share this one binding; the event, update and request groups
            // below follow the same pattern with their own exchange and processor.
            brokerConnection.subscribe(binding);
        });

        // event subscription
        Optional.ofNullable(eventQueues).ifPresent(eQueues -> {
            this.eventMessageProcessor = new EventMessageProcessor(brokerConnection, this.messageBrokerSender);

            Set<MessageHandler<?>> messageHandlers = handlers.stream()
                    .map(UnifiedMessageHandler::getHandler)
                    .flatMap(h -> h.getEventMessageHandlers().stream())
                    .collect(Collectors.toSet());

            SubscriptionBinding binding = SubscriptionBinding.builder()
                    .exchange(this.eventExchange)
                    .queues(new HashSet<>(eQueues))
                    .build()
                    .handlers(messageHandlers)
                    .processor(this.eventMessageProcessor)
                    .build();

            brokerConnection.subscribe(binding);
        });

        // update subscription
        Optional.ofNullable(updateQueues).ifPresent(uQueues -> {
            this.updateMessageProcessor = new UpdateMessageProcessor(brokerConnection, this.messageBrokerSender);

            Set<MessageHandler<?>> messageHandlers = handlers.stream()
                    .map(UnifiedMessageHandler::getHandler)
                    .flatMap(h -> h.getUpdateMessageHandlers().stream())
                    .collect(Collectors.toSet());

            SubscriptionBinding binding = SubscriptionBinding.builder()
                    .exchange(this.updateExchange)
                    .queues(new HashSet<>(uQueues))
                    .build()
                    .handlers(messageHandlers)
                    .processor(this.updateMessageProcessor)
                    .build();

            brokerConnection.subscribe(binding);
        });

        // request subscription
        Optional.ofNullable(requestQueues).ifPresent(rQueues -> {
            // One request/response processor serves both request and response handlers on the
            // request exchange.
            this.requestResponseMessageProcessor = new RequestResponseMessageProcessor<>(brokerConnection, this.messageBrokerSender);

            Set<MessageHandler<?>> requestHandlers = handlers.stream()
                    .map(UnifiedMessageHandler::getHandler)
                    .flatMap(h -> h.getRequestMessageHandlers().stream())
                    .collect(Collectors.toSet());

            Set<MessageHandler<?>> responseHandlers = handlers.stream()
                    .map(UnifiedMessageHandler::getHandler)
                    .flatMap(h -> h.getResponseMessageHandlers().stream())
                    .collect(Collectors.toSet());

            // Request and response handlers are combined into one set, so a handler present in
            // both lists is held once.
            Set<MessageHandler<?>> messageHandlers = new HashSet<>();
            messageHandlers.addAll(requestHandlers);
            messageHandlers.addAll(responseHandlers);

            SubscriptionBinding binding = SubscriptionBinding.builder()
                    .exchange(this.requestExchange)
                    .queues(new HashSet<>(rQueues))
                    .build()
                    .handlers(messageHandlers)
                    .processor(this.requestResponseMessageProcessor)
                    .build();

            brokerConnection.subscribe(binding);
        });

        LOGGER.debug("Message Broker Client successfully initialized");
    }

    /**
     * For each subscription, looks up the first event queue with the same name; a match gets the
     * subscription's new routing keys merged in, otherwise a queue built from the subscription is
     * appended to the given list. Example: with queues [orders:[a]] and subscriptions orders:[a,b]
     * and audit:[x], orders becomes [a,b] and audit is added with [x]. A queue appended here is
     * found by later subscriptions in the same call, since the list is searched afresh each time.
     * The list must accept additions, as the builder's ArrayList does.
     */
    private void addEventQueueSubscriptions(final List<EventQueue> eventQueues,
                                            final List<QueueSubscription> subscriptions) {

        subscriptions.forEach(subscription ->
            eventQueues.stream()
                    .filter(eventQueue -> eventQueue.getName().equals(subscription.getQueueName()))
                    .findFirst()
                    .ifPresentOrElse(eventQueue -> processRoutingKeys(eventQueue, subscription),
                            () -> {
                                final EventQueue eventQueue = EventQueue.builder()
                                        .name(subscription.getQueueName())
                                        .routingKeys(subscription.getRoutingKeys())
                                        .isAutoDeleted(subscription.isAutoDeleted())
                                        .build();

                                eventQueues.add(eventQueue);
                            })
        );
    }

    /**
     * Same lookup-or-create rule as addEventQueueSubscriptions, applied to service queues.
     */
    private void addServiceQueueSubscriptions(final List<ServiceQueue> serviceQueues,
                                              final List<QueueSubscription> subscriptions) {

        subscriptions.forEach(subscription ->
            serviceQueues.stream()
                    .filter(serviceQueue -> serviceQueue.getName().equals(subscription.getQueueName()))
                    .findFirst()
                    .ifPresentOrElse(serviceQueue -> processRoutingKeys(serviceQueue, subscription),
                            () -> {
                                final ServiceQueue serviceQueue = ServiceQueue.builder()
                                        .name(subscription.getQueueName())
                                        .routingKeys(subscription.getRoutingKeys())
                                        .isAutoDeleted(subscription.isAutoDeleted())
                                        .build();

                                serviceQueues.add(serviceQueue);
                            })
        );
    }

    /**
     * Same lookup-or-create rule as addEventQueueSubscriptions, applied to update queues.
     */
    private void addUpdateQueueSubscriptions(final List<UpdateQueue> updateQueues,
                                             final List<QueueSubscription> subscriptions) {

        subscriptions.forEach(subscription ->
            updateQueues.stream()
                    .filter(updateQueue -> updateQueue.getName().equals(subscription.getQueueName()))
                    .findFirst()
                    .ifPresentOrElse(updateQueue -> processRoutingKeys(updateQueue, subscription),
                            () -> {
                                final UpdateQueue updateQueue = UpdateQueue.builder()
                                        .name(subscription.getQueueName())
                                        .routingKeys(subscription.getRoutingKeys())
                                        .isAutoDeleted(subscription.isAutoDeleted())
                                        .build();

                                updateQueues.add(updateQueue);
                            })
        );
    }

    /**
     * Same lookup-or-create rule for request queues; the constructor also passes response
     * subscriptions here, so they end up as request queues.
     */
    private void addRequestQueueSubscriptions(final List<RequestQueue> requestQueues,
                                              final List<QueueSubscription> subscriptions) {

        subscriptions.forEach(subscription ->
            requestQueues.stream()
                    .filter(requestQueue -> requestQueue.getName().equals(subscription.getQueueName()))
                    .findFirst()
                    .ifPresentOrElse(requestQueue -> processRoutingKeys(requestQueue, subscription),
                            () -> {
                                final RequestQueue requestQueue = RequestQueue.builder()
                                        .name(subscription.getQueueName())
                                        .routingKeys(subscription.getRoutingKeys())
                                        .isAutoDeleted(subscription.isAutoDeleted())
                                        .build();

                                requestQueues.add(requestQueue);
                            })
        );
    }

    /**
     * Appends to a copy of the queue's routing keys each subscription key the queue did not have,
     * then replaces the queue's keys with an unmodifiable list. Example: queue keys [a,b] and
     * subscription keys [b,c] give [a,b,c]. Keys are compared only against the queue's keys from
     * before this call, so a key listed twice in the subscription is appended twice.
     */
    private void processRoutingKeys(final AbstractMessageQueue messageQueue, final QueueSubscription subscription) {
        // A copy is needed because the queue's list may be fixed-size, like the Arrays.asList list
        // the builder creates, or unmodifiable after an earlier merge.
        final List<String> routingKeys = new ArrayList<>(messageQueue.getRoutingKeys());

        subscription.getRoutingKeys().stream()
                .filter(topic -> messageQueue.getRoutingKeys().stream()
                        .noneMatch(key -> key.equals(topic)))
                .forEach(routingKeys::add);

        messageQueue.setRoutingKeys(Collections.unmodifiableList(routingKeys));
    }

    /**
     * Sends the message with the given routing key
     *
     * @param message {@link BrokerMessage}
     * @param routingKey queue routing key
     */
    public <M extends BrokerMessage> void send(M message, String routingKey) throws MessageBrokerClientException {
        // Delegates to the shared sender; any MessageBrokerClientException it throws reaches the
        // caller unchanged.
        this.messageBrokerSender.send(message, routingKey);
    }

    /**
     * Passes the send operation to the sender
     *
     * @param operation {@link SendOperation}
     */
    public <M extends BrokerMessage> void invoke(SendOperation<M> operation) {
        // Delegates to the shared sender without checks of its own.
        this.messageBrokerSender.invoke(operation);
    }

    /**
     * Creates a {@link MessageProcessor} for the given {@link ExchangeType} and subscribes the
     * {@link DirectQueue} on that exchange with all handlers of the {@link UnifiedHandler}.
     *
     * @param exchangeType {@link ExchangeType}
     * @param directQueue {@link DirectQueue}
     * @param unifiedMessageHandler {@link UnifiedMessageHandler}
     * @return the created processor
     */
    public MessageProcessor<?> registerDirectProcessing(ExchangeType exchangeType,
                                                        DirectQueue directQueue,
                                                        UnifiedMessageHandler unifiedMessageHandler) {
        // Each argument is checked before anything is created, so a null fails with a
        // NullPointerException carrying the given message and leaves the connection untouched.
        Objects.requireNonNull(exchangeType, "Exchange Type not defined");
        Objects.requireNonNull(directQueue, "Direct Queue not defined");
        Objects.requireNonNull(unifiedMessageHandler, "Direct Message Handler not defined");

        MessageProcessor<?> messageProcessor = null;
        MessageExchange exchange = null;
        // REQUEST and RESPONSE share one case: both get a request/response processor bound to the
        // request exchange.
        switch (exchangeType) {
            case SERVICE -> {
                messageProcessor = new ServiceMessageProcessor(brokerConnection, messageBrokerSender);
                exchange = this.serviceExchange;
            }
            case REQUEST, RESPONSE -> {
                messageProcessor = new RequestResponseMessageProcessor<>(brokerConnection, messageBrokerSender);
                exchange = this.requestExchange;
            }
            case UPDATE -> {
                messageProcessor = new UpdateMessageProcessor(brokerConnection, messageBrokerSender);
                exchange = this.updateExchange;
            }
            case EVENT -> {
                messageProcessor = new EventMessageProcessor(brokerConnection, messageBrokerSender);
                exchange = this.eventExchange;
            }
            default -> {
            }
        }

        UnifiedHandler handler = unifiedMessageHandler.getHandler();
        // Unlike the constructor, this collects all five handler kinds whatever the exchange type,
        // so the processor receives every handler of the unified handler, with equal handlers
        // collapsed by the set.
        Set<MessageHandler<?>> handlers = Stream.of(
                        handler.getEventMessageHandlers(),
                        handler.getRequestMessageHandlers(),
                        handler.getResponseMessageHandlers(),
                        handler.getServiceMessageHandlers(),
                        handler.getUpdateMessageHandlers())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        // The direct queue is bound on its own, as a single-element set.
        SubscriptionBinding binding = SubscriptionBinding.builder()
                .exchange(exchange)
                .queues(Collections.singleton(directQueue))
                .build()
                .handlers(handlers)
                .processor(messageProcessor)
                .build();

        brokerConnection.subscribe(binding);

        // The processor is not kept in a field, so stop() does not stop it; the caller holds the
        // only reference returned here.
        return messageProcessor;
    }

    /**
     * Runs before disposal when the client is a container-managed bean, and can also be called
     * directly.
     */
    @PreDestroy
    public void stop() {
        LOGGER.debug("Stopping Message Broker Client ...");
        // Only processors created by the constructor are stopped, and null ones are skipped; the
        // sender is stopped last, after every processor that was given it.
        Optional.ofNullable(this.serviceMessageProcessor).ifPresent(AbstractMessageProcessor::stop);
        Optional.ofNullable(this.eventMessageProcessor).ifPresent(AbstractMessageProcessor::stop);
        Optional.ofNullable(this.requestResponseMessageProcessor).ifPresent(AbstractMessageProcessor::stop);
        Optional.ofNullable(this.updateMessageProcessor).ifPresent(AbstractMessageProcessor::stop);
        this.messageBrokerSender.stop();
        LOGGER.debug("Message Broker Client stopped successfully");
    }
}
