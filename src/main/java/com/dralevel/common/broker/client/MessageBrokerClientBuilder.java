/*
 * Collects queues of the four kinds, unified message handlers and connection recovery handlers in
 * mutable lists, and build() passes them to MessageBrokerClient's constructor. Each adder appends
 * and returns the builder so calls can be chained, and the with… methods build a queue from a
 * name, routing keys and an auto-delete flag that defaults to false. The lists are passed without
 * copying, and the client appends queues created from handler subscriptions to them, so after
 * build() they also hold those queues.
 */
package com.dralevel.common.broker.client;

import com.dralevel.common.broker.client.core.queue.EventQueue;
import com.dralevel.common.broker.client.core.queue.RequestQueue;
import com.dralevel.common.broker.client.core.queue.ServiceQueue;
import com.dralevel.common.broker.client.core.queue.UpdateQueue;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MessageBrokerClientBuilder {

    private final MessageBrokerConnection brokerConnection;
    /**
     * These lists must stay growable, because the client appends queues created from subscriptions
     * to them during construction.
     */
    private final List<ServiceQueue> serviceQueues = new ArrayList<>();
    private final List<EventQueue> eventQueues = new ArrayList<>();
    private final List<UpdateQueue> updateQueues = new ArrayList<>();
    private final List<RequestQueue> requestQueues = new ArrayList<>();
    private final List<UnifiedMessageHandler> handlers = new ArrayList<>();
    private final List<ConnectionRecoveryHandler> connectionRecoveryHandlers = new ArrayList<>();

    /**
     * Package-private, so it is reached through MessageBrokerClient.builder; a null connection
     * fails immediately with a NullPointerException.
     */
    MessageBrokerClientBuilder(MessageBrokerConnection brokerConnection) {
        Objects.requireNonNull(brokerConnection, "Message Broker Connection properties not defined");
        this.brokerConnection = brokerConnection;
    }

    public MessageBrokerClientBuilder serviceQueue(ServiceQueue serviceQueue) {
        serviceQueues.add(serviceQueue);
        return this;
    }

    /**
     * Appends every element as given; a queue added twice stays twice here and only collapses when
     * the client copies each group into a HashSet.
     */
    public MessageBrokerClientBuilder serviceQueues(List<ServiceQueue> serviceQueues) {
        this.serviceQueues.addAll(serviceQueues);
        return this;
    }

    /**
     * Arrays.asList yields a fixed-size list backed by the varargs array; the client copies it
     * before merging further routing keys.
     */
    public MessageBrokerClientBuilder withServiceQueue(String name, boolean isAutoDeleted, String... routingKeys) {
        ServiceQueue serviceQueue = ServiceQueue.builder()
                .name(name)
                .routingKeys(Arrays.asList(routingKeys))
                .isAutoDeleted(isAutoDeleted)
                .build();

        return serviceQueue(serviceQueue);
    }

    /**
     * Shorthand that passes isAutoDeleted as false.
     */
    public MessageBrokerClientBuilder withServiceQueue(String name, String... routingKeys) {
        return withServiceQueue(name, false, routingKeys);
    }

    public MessageBrokerClientBuilder eventQueue(EventQueue eventQueue) {
        eventQueues.add(eventQueue);
        return this;
    }

    public MessageBrokerClientBuilder eventQueues(List<EventQueue> eventQueues) {
        this.eventQueues.addAll(eventQueues);
        return this;
    }

    public MessageBrokerClientBuilder withEventQueue(String name, boolean isAutoDeleted, String... routingKeys) {
        EventQueue eventQueue = EventQueue.builder()
                .name(name)
                .routingKeys(Arrays.asList(routingKeys))
                .isAutoDeleted(isAutoDeleted)
                .build();

        return eventQueue(eventQueue);
    }

    /**
     * Shorthand that passes isAutoDeleted as false.
     */
    public MessageBrokerClientBuilder withEventQueue(String name, String... routingKeys) {
        return withEventQueue(name, false, routingKeys);
    }

    public MessageBrokerClientBuilder updateQueue(UpdateQueue updateQueue) {
        updateQueues.add(updateQueue);
        return this;
    }

    public MessageBrokerClientBuilder updateQueues(List<UpdateQueue> updateQueues) {
        this.updateQueues.addAll(updateQueues);
        return this;
    }

    public MessageBrokerClientBuilder withUpdateQueue(String name, boolean isAutoDeleted, String... routingKeys) {
        UpdateQueue updateQueue = UpdateQueue.builder()
                .name(name)
                .routingKeys(Arrays.asList(routingKeys))
                .isAutoDeleted(isAutoDeleted)
                .build();

        return updateQueue(updateQueue);
    }

    /**
     * Shorthand that passes isAutoDeleted as false.
     */
    public MessageBrokerClientBuilder withUpdateQueue(String name, String... routingKeys) {
        return withUpdateQueue(name, false, routingKeys);
    }

    public MessageBrokerClientBuilder requestQueue(RequestQueue requestQueue) {
        requestQueues.add(requestQueue);
        return this;
    }

    public MessageBrokerClientBuilder requestQueues(List<RequestQueue> requestQueues) {
        this.requestQueues.addAll(requestQueues);
        return this;
    }

    public MessageBrokerClientBuilder withRequestQueue(String name, boolean isAutoDeleted, String... routingKeys) {
        RequestQueue requestQueue = RequestQueue.builder()
                .name(name)
                .routingKeys(Arrays.asList(routingKeys))
                .isAutoDeleted(isAutoDeleted)
                .build();

        return requestQueue(requestQueue);
    }

    /**
     *
     * @param name queue name
     * @param routingKeys queue routing keys
     */
    public MessageBrokerClientBuilder withRequestQueue(String name, String... routingKeys) {
        return withRequestQueue(name, false, routingKeys);
    }

    /**
     * The subscriptions these handlers declare may add queues or routing keys to the lists above
     * when build() runs.
     */
    public MessageBrokerClientBuilder messageHandlers(List<UnifiedMessageHandler> handlers) {
        this.handlers.addAll(handlers);
        return this;
    }

    /**
     * Handed unchanged to the connection's addRecoveryHandlers when the client is constructed.
     */
    public MessageBrokerClientBuilder connectionRecoveryHandlers(List<ConnectionRecoveryHandler> connectionRecoveryHandlers) {
        this.connectionRecoveryHandlers.addAll(connectionRecoveryHandlers);
        return this;
    }

    /**
     * Each call constructs a new client over these same lists, and the constructor immediately
     * declares the exchanges and subscribes the queues.
     */
    public MessageBrokerClient build() {
        return new MessageBrokerClient(
                this.brokerConnection,
                this.serviceQueues,
                this.eventQueues,
                this.updateQueues,
                this.requestQueues,
                this.handlers,
                this.connectionRecoveryHandlers);
    }
}
