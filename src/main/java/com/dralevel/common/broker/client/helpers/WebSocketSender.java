/*
 * Publishes entity-change notifications as WebSocketRequest messages. Each call serializes the
 * entity to a JSON tree, tags it with the entity type and action, and sends it under the request's
 * own routing key. Sending goes through a sender created once per instance around the given
 * connection. Broadcasts leave all target lists unset, while targeted notices name a single
 * username.
 */
package com.dralevel.common.broker.client.helpers;

import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.WebSocketRequest;
import com.dralevel.common.broker.client.enums.ActionType;
import com.dralevel.common.json.mapper.JsonHelper;

import java.util.Collections;

/**
 * WS messages utility, used for sending web socket notifications through broker;
 * contains only 'sender' part, so no receive methods exist
 */
public class WebSocketSender {

  private final MessageBrokerSender messageSender;

  public WebSocketSender(MessageBrokerConnection brokerConnection) {
    this.messageSender = new MessageBrokerSender(brokerConnection);
  }

  public void notifyAll(Object entity, ActionType actionType, String entityType) {
    WebSocketRequest webSocketRequest = WebSocketRequest.builder()
            .type(entityType)
            .body(JsonHelper.MAPPER.valueToTree(entity))
            .actionType(actionType)
            .build();
    messageSender.send(webSocketRequest, webSocketRequest.getRoutingKey());
  }

  /**
   * The username may be null; singletonList accepts it, so the list then holds one null entry.
   */
  public void notify(Object entity, ActionType actionType, String entityType, String username) {
    WebSocketRequest webSocketRequest = WebSocketRequest.builder()
            .type(entityType)
            .body(JsonHelper.MAPPER.valueToTree(entity))
            .actionType(actionType)
            .usernames(Collections.singletonList(username))
            .build();
    messageSender.send(webSocketRequest, webSocketRequest.getRoutingKey());
  }

}
