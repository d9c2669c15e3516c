/*
 * Groups an application's broker message handlers and queue subscriptions by message kind: event,
 * request, response, service and update, with one handler list and one subscription list per kind.
 * builder() hands a UnifiedHandlerBuilder ten empty lists. The builder's add methods append to
 * those lists, and its build() passes the same lists into the package-private constructor, which
 * wraps each one in a read-only view. Each getter returns that read-only view.
 */
package com.dralevel.common.broker.client.core.uni;

import com.dralevel.common.broker.client.core.handler.EventMessageHandler;
import com.dralevel.common.broker.client.core.handler.RequestMessageHandler;
import com.dralevel.common.broker.client.core.handler.ResponseMessageHandler;
import com.dralevel.common.broker.client.core.handler.ServiceMessageHandler;
import com.dralevel.common.broker.client.core.handler.UpdateMessageHandler;
import com.dralevel.common.broker.client.dto.EventMessage;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.broker.client.dto.ServiceMessage;
import com.dralevel.common.broker.client.dto.UpdateMessage;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link UnifiedHandler} encapsulates queue subscriptions trough {@link QueueSubscription}
 * and every messages handlers for it. The queue subscriptions and handler's category depend
 * on their type (Event, Request and so on).
 */
public class UnifiedHandler {

  /**
   * For each handler the builder adds, the wrapper skips the callback when the message's type
   * string fails the predicate given with it, so that handler ignores a non-matching message.
   */
  private final List<EventMessageHandler<? extends EventMessage>> eventMessageHandlers;
  private final List<RequestMessageHandler<? extends RequestMessage>> requestMessageHandlers;
  private final List<ResponseMessageHandler<? extends ResponseMessage>> responseMessageHandlers;
  private final List<ServiceMessageHandler<? extends ServiceMessage>> serviceMessageHandlers;
  private final List<UpdateMessageHandler<? extends UpdateMessage>> updateMessageHandlers;

  /**
   * Subscriptions are kept per message kind in the order they were added, and duplicates are not
   * removed.
   */
  private final List<QueueSubscription> eventQueuesSubscriptions;
  private final List<QueueSubscription> requestQueuesSubscriptions;
  private final List<QueueSubscription> responseQueuesSubscriptions;
  private final List<QueueSubscription> serviceQueuesSubscriptions;
  private final List<QueueSubscription> updateQueuesSubscriptions;

  /**
   * Only UnifiedHandlerBuilder in this package calls this constructor. The last five parameters
   * share one type, so swapping two subscription lists compiles but files queues under the wrong
   * kind.
   */
  UnifiedHandler(List<EventMessageHandler<? extends EventMessage>> eventMessageHandlers,
                 List<RequestMessageHandler<? extends RequestMessage>> requestMessageHandlers,
                 List<ResponseMessageHandler<? extends ResponseMessage>> responseMessageHandlers,
                 List<ServiceMessageHandler<? extends ServiceMessage>> serviceMessageHandlers,
                 List<UpdateMessageHandler<? extends UpdateMessage>> updateMessageHandlers,
                 List<QueueSubscription> eventQueuesSubscriptions,
                 List<QueueSubscription> requestQueuesSubscriptions,
                 List<QueueSubscription> responseQueuesSubscriptions,
                 List<QueueSubscription> serviceQueuesSubscriptions,
                 List<QueueSubscription> updateQueuesSubscriptions) {
    // unmodifiableList gives a read-only view, not a copy. Callers of the getters get
    // UnsupportedOperationException on add, yet anything the builder appends after build() still
    // appears here. A null list throws NullPointerException.
    this.eventMessageHandlers = Collections.unmodifiableList(eventMessageHandlers);
    this.requestMessageHandlers = Collections.unmodifiableList(requestMessageHandlers);
    this.responseMessageHandlers = Collections.unmodifiableList(responseMessageHandlers);
    this.serviceMessageHandlers = Collections.unmodifiableList(serviceMessageHandlers);
    this.updateMessageHandlers = Collections.unmodifiableList(updateMessageHandlers);
    this.eventQueuesSubscriptions = Collections.unmodifiableList(eventQueuesSubscriptions);
    this.requestQueuesSubscriptions = Collections.unmodifiableList(requestQueuesSubscriptions);
    this.responseQueuesSubscriptions = Collections.unmodifiableList(responseQueuesSubscriptions);
    this.serviceQueuesSubscriptions = Collections.unmodifiableList(serviceQueuesSubscriptions);
    this.updateQueuesSubscriptions = Collections.unmodifiableList(updateQueuesSubscriptions);
  }

  /**
   * Creates {@link UnifiedHandlerBuilder} for building {@link UnifiedHandler}.
   *
   * @return {@link UnifiedHandlerBuilder}
   */
  public static UnifiedHandlerBuilder builder() {
    // Ten separate lists mean no two groups share storage. Their order must match the builder
    // constructor: handlers first, then subscriptions, each in event, request, response, service,
    // update order.
    return new UnifiedHandlerBuilder(
        new LinkedList<>(),
        new LinkedList<>(),
        new LinkedList<>(),
        new LinkedList<>(),
        new LinkedList<>(),
        new LinkedList<>(),
        new LinkedList<>(),
        new LinkedList<>(),
        new LinkedList<>(),
        new LinkedList<>()
    );
  }

  /**
   * Returns the read-only view, so an empty list, not null, comes back when no event handler was
   * added.
   */
  public List<EventMessageHandler<? extends EventMessage>> getEventMessageHandlers() {
    return eventMessageHandlers;
  }

  public List<RequestMessageHandler<? extends RequestMessage>> getRequestMessageHandlers() {
    return requestMessageHandlers;
  }

  public List<ResponseMessageHandler<? extends ResponseMessage>> getResponseMessageHandlers() {
    return responseMessageHandlers;
  }

  public List<ServiceMessageHandler<? extends ServiceMessage>> getServiceMessageHandlers() {
    return serviceMessageHandlers;
  }

  public List<UpdateMessageHandler<? extends UpdateMessage>> getUpdateMessageHandlers() {
    return updateMessageHandlers;
  }

  /**
   * Same view behaviour as the handler getters, and empty when addEventQueueSubscription was never
   * called.
   */
  public List<QueueSubscription> getEventQueuesSubscriptions() {
    return eventQueuesSubscriptions;
  }

  public List<QueueSubscription> getRequestQueuesSubscriptions() {
    return requestQueuesSubscriptions;
  }

  public List<QueueSubscription> getResponseQueuesSubscriptions() {
    return responseQueuesSubscriptions;
  }

  public List<QueueSubscription> getServiceQueuesSubscriptions() {
    return serviceQueuesSubscriptions;
  }

  public List<QueueSubscription> getUpdateQueuesSubscriptions() {
    return updateQueuesSubscriptions;
  }
}
