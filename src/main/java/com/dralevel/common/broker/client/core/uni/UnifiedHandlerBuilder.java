package com.dralevel.common.broker.client.core.uni;

import com.dralevel.common.broker.client.MessageBrokerSender;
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

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Mutable, single-use collector for handlers and queue subscriptions of the five message
 * categories. It is not thread-safe: the lists are plain LinkedLists filled without locking.
 */
public class UnifiedHandlerBuilder {

  private final List<EventMessageHandler<? extends EventMessage>> eventMessageHandlers;
  private final List<RequestMessageHandler<? extends RequestMessage>> requestMessageHandlers;
  private final List<ResponseMessageHandler<? extends ResponseMessage>> responseMessageHandlers;
  private final List<ServiceMessageHandler<? extends ServiceMessage>> serviceMessageHandlers;
  private final List<UpdateMessageHandler<? extends UpdateMessage>> updateMessageHandlers;

  private final List<QueueSubscription> eventQueuesSubscriptions;
  private final List<QueueSubscription> requestQueuesSubscriptions;
  private final List<QueueSubscription> responseQueuesSubscriptions;
  private final List<QueueSubscription> serviceQueuesSubscriptions;
  private final List<QueueSubscription> updateQueuesSubscriptions;

  /**
   * Takes ownership of the given lists and fills them in place; build() hands the same lists on
   * without copying.
   */
  UnifiedHandlerBuilder(List<EventMessageHandler<? extends EventMessage>> eventMessageHandlers,
                        List<RequestMessageHandler<? extends RequestMessage>> requestMessageHandlers,
                        List<ResponseMessageHandler<? extends ResponseMessage>> responseMessageHandlers,
                        List<ServiceMessageHandler<? extends ServiceMessage>> serviceMessageHandlers,
                        List<UpdateMessageHandler<? extends UpdateMessage>> updateMessageHandlers,
                        List<QueueSubscription> eventQueuesSubscriptions,
                        List<QueueSubscription> requestQueuesSubscriptions,
                        List<QueueSubscription> responseQueuesSubscriptions,
                        List<QueueSubscription> serviceQueuesSubscriptions,
                        List<QueueSubscription> updateQueuesSubscriptions) {
    this.eventMessageHandlers = eventMessageHandlers;
    this.requestMessageHandlers = requestMessageHandlers;
    this.responseMessageHandlers = responseMessageHandlers;
    this.serviceMessageHandlers = serviceMessageHandlers;
    this.updateMessageHandlers = updateMessageHandlers;
    this.eventQueuesSubscriptions = eventQueuesSubscriptions;
    this.requestQueuesSubscriptions = requestQueuesSubscriptions;
    this.responseQueuesSubscriptions = responseQueuesSubscriptions;
    this.serviceQueuesSubscriptions = serviceQueuesSubscriptions;
    this.updateQueuesSubscriptions = updateQueuesSubscriptions;
  }

  /**
   * Adds new {@link EventMessageHandler} to {@link UnifiedHandler} with filter and {@link EventMessageHandler}.
   *
   * @param tClass              the class of {@link T}
   * @param eventTypeCheck      message filter by type
   * @param eventMessageHandler handler for events of type {@link T}
   * @param <T>                 the type of event message
   * @return {@link UnifiedHandlerBuilder}
   * @see EventMessageHandler
   * @see UnifiedHandler
   */
  public <T extends EventMessage> UnifiedHandlerBuilder addEventHandler(Class<T> tClass,
      BiConsumer<MessageBrokerSender, T> eventMessageHandler,
      Predicate<String> eventTypeCheck) {
    // Fails fast with NullPointerException at registration rather than at first message. The
    // handler callback itself is not checked, so a null one fails only when a matching message
    // arrives.
    checkNonNull(eventTypeCheck, tClass);
    // Handlers are kept in registration order, and the same pair may be added twice, giving two
    // entries.
    eventMessageHandlers.add(new EventMessageHandler<T>() {
      @Override
      public void handle(MessageBrokerSender brokerSender, T message) {
        // The predicate sees only message.getType(); when it returns false the message is dropped
        // silently by this handler. getType() may return null, so the predicate must accept null.
        if (eventTypeCheck.test(message.getType())) {
          eventMessageHandler.accept(brokerSender, message);
        }
      }

      @Override
      public Class<T> getClazz() {
        // getClazz() exposes the target class so the caller can pick the message class; the
        // predicate then narrows by the type string.
        return tClass;
      }
    });
    return this;
  }

  /**
   * Adds new {@link RequestMessageHandler} to {@link UnifiedHandler} with filter and {@link RequestMessageHandler}.
   *
   * @param tClass                the class of {@link T}
   * @param requestTypeCheck      message filter by type
   * @param requestMessageHandler handler for requests of type {@link T}
   * @param <T>                   the type of request message
   * @return {@link UnifiedHandlerBuilder}
   * @see RequestMessageHandler
   * @see UnifiedHandler
   */
  public <T extends RequestMessage> UnifiedHandlerBuilder addRequestHandler(Class<T> tClass,
      BiConsumer<MessageBrokerSender, T> requestMessageHandler,
      Predicate<String> requestTypeCheck) {
    // Same null rules as for event handlers: the predicate and class are required, the callback is
    // not checked.
    checkNonNull(requestTypeCheck, tClass);
    requestMessageHandlers.add(new RequestMessageHandler<T>() {
      @Override
      public void handle(MessageBrokerSender brokerSender, T message) {
        // Non-matching requests are skipped here, so nothing is answered for them by this handler.
        if (requestTypeCheck.test(message.getType())) {
          requestMessageHandler.accept(brokerSender, message);
        }
      }

      @Override
      public Class<T> getClazz() {
        return tClass;
      }
    });
    return this;
  }

  /**
   * Adds new {@link ResponseMessageHandler} to {@link UnifiedHandler} with filter and {@link ResponseMessageHandler}.
   *
   * @param tClass                 the class of {@link T}
   * @param responseTypeCheck      message filter by type
   * @param responseMessageHandler handler for responses of type {@link T}
   * @param <T>                    the type of response message
   * @return {@link UnifiedHandlerBuilder}
   * @see ResponseMessageHandler
   * @see UnifiedHandler
   */
  public <T extends ResponseMessage> UnifiedHandlerBuilder addResponseHandler(Class<T> tClass,
      BiConsumer<MessageBrokerSender, T> responseMessageHandler,
      Predicate<String> responseTypeCheck) {
    // Same null rules as for event handlers: the predicate and class are required, the callback is
    // not checked.
    checkNonNull(responseTypeCheck, tClass);
    responseMessageHandlers.add(new ResponseMessageHandler<T>() {
      @Override
      public void handle(MessageBrokerSender brokerSender, T message) {
        if (responseTypeCheck.test(message.getType())) {
          responseMessageHandler.accept(brokerSender, message);
        }
      }

      @Override
      public Class<T> getClazz() {
        return tClass;
      }
    });
    return this;
  }

  /**
   * Adds new {@link ServiceMessageHandler} to {@link UnifiedHandler} with filter and {@link ServiceMessageHandler}.
   *
   * @param tClass                the class of {@link T}
   * @param serviceTypeCheck      message filter by type
   * @param serviceMessageHandler handler for service messages of type {@link T}
   * @param <T>                   the type of service message
   * @return {@link UnifiedHandlerBuilder}
   * @see ServiceMessageHandler
   * @see UnifiedHandler
   */
  public <T extends ServiceMessage> UnifiedHandlerBuilder addServiceHandler(Class<T> tClass,
      BiConsumer<MessageBrokerSender, T> serviceMessageHandler,
      Predicate<String> serviceTypeCheck) {
    // Same null rules as for event handlers: the predicate and class are required, the callback is
    // not checked.
    checkNonNull(serviceTypeCheck, tClass);
    serviceMessageHandlers.add(new ServiceMessageHandler<T>() {
      @Override
      public void handle(MessageBrokerSender brokerSender, T message) {
        if (serviceTypeCheck.test(message.getType())) {
          serviceMessageHandler.accept(brokerSender, message);
        }
      }

      @Override
      public Class<T> getClazz() {
        return tClass;
      }
    });
    return this;
  }

  /**
   * Adds new {@link UpdateMessageHandler} to {@link UnifiedHandler} with filter and {@link UpdateMessageHandler}.
   *
   * @param tClass               the class of {@link T}
   * @param updateTypeCheck      message filter by type
   * @param updateMessageHandler handler for updates of type {@link T}
   * @param <T>                  the type of update message
   * @return {@link UnifiedHandlerBuilder}
   * @see UpdateMessageHandler
   * @see UnifiedHandler
   */
  public <T extends UpdateMessage> UnifiedHandlerBuilder addUpdateHandler(Class<T> tClass,
      BiConsumer<MessageBrokerSender, T> updateMessageHandler,
      Predicate<String> updateTypeCheck) {
    // Same null rules as for event handlers: the predicate and class are required, the callback is
    // not checked.
    checkNonNull(updateTypeCheck, tClass);
    updateMessageHandlers.add(new UpdateMessageHandler<T>() {
      @Override
      public void handle(MessageBrokerSender brokerSender, T message) {
        if (updateTypeCheck.test(message.getType())) {
          updateMessageHandler.accept(brokerSender, message);
        }
      }

      @Override
      public Class<T> getClazz() {
        return tClass;
      }
    });
    return this;
  }

  /**
   * Adds new {@link QueueSubscription} for Event messages to queue subscriptions list between message broker and application.
   *
   * @param queueSubscription {@link QueueSubscription} for Event messages
   * @return {@link UnifiedHandlerBuilder}
   * @see QueueSubscription
   * @see UnifiedHandler
   */
  public UnifiedHandlerBuilder addEventQueueSubscription(QueueSubscription queueSubscription) {
    // No null or duplicate check is made; a null entry or a repeated subscription is stored as
    // given.
    eventQueuesSubscriptions.add(queueSubscription);
    return this;
  }

  /**
   * Adds new {@link QueueSubscription} for Request messages to queue subscriptions list between message broker and application.
   *
   * @param queueSubscription {@link QueueSubscription} for Request messages
   * @return {@link UnifiedHandlerBuilder}
   * @see QueueSubscription
   * @see UnifiedHandler
   */
  public UnifiedHandlerBuilder addRequestQueueSubscription(QueueSubscription queueSubscription) {
    requestQueuesSubscriptions.add(queueSubscription);
    return this;
  }

  /**
   * Adds new {@link QueueSubscription} for Response messages to queue subscriptions list between message broker and application.
   *
   * @param queueSubscription {@link QueueSubscription} for Response messages
   * @return {@link UnifiedHandlerBuilder}
   * @see QueueSubscription
   * @see UnifiedHandler
   */
  public UnifiedHandlerBuilder addResponseQueueSubscription(QueueSubscription queueSubscription) {
    responseQueuesSubscriptions.add(queueSubscription);
    return this;
  }

  /**
   * Adds new {@link QueueSubscription} for Service messages to queue subscriptions list between message broker and application.
   *
   * @param queueSubscription {@link QueueSubscription} for Service messages
   * @return {@link UnifiedHandlerBuilder}
   * @see QueueSubscription
   * @see UnifiedHandler
   */
  public UnifiedHandlerBuilder addServiceQueueSubscription(QueueSubscription queueSubscription) {
    serviceQueuesSubscriptions.add(queueSubscription);
    return this;
  }

  /**
   * Adds new {@link QueueSubscription} for Update messages to queue subscriptions list between message broker and application.
   *
   * @param queueSubscription {@link QueueSubscription} for Update messages
   * @return {@link UnifiedHandlerBuilder}
   * @see QueueSubscription
   * @see UnifiedHandler
   */
  public UnifiedHandlerBuilder addUpdateQueueSubscription(QueueSubscription queueSubscription) {
    updateQueuesSubscriptions.add(queueSubscription);
    return this;
  }

  /**
   * Checks only these two arguments; it throws NullPointerException with no message, so the stack
   * trace tells which one.
   */
  private void checkNonNull(Predicate<String> predicate, Class<?> aClass) {
    Objects.requireNonNull(predicate);
    Objects.requireNonNull(aClass);
  }

  /**
   * Can be called more than once, but every result shares this builder's lists, so later add calls
   * change handlers already built.
   */
  public UnifiedHandler build() {
    return new UnifiedHandler(
        eventMessageHandlers,
        requestMessageHandlers,
        responseMessageHandlers,
        serviceMessageHandlers,
        updateMessageHandlers,
        eventQueuesSubscriptions,
        requestQueuesSubscriptions,
        responseQueuesSubscriptions,
        serviceQueuesSubscriptions,
        updateQueuesSubscriptions
    );
  }
}
