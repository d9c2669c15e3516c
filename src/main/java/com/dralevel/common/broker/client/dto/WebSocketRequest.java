/*
 * Request message for web-socket notifications, carrying an action type and optional lists of
 * target usernames, roles and user ids; its routing key is always the fixed value "ws".
 */
package com.dralevel.common.broker.client.dto;

import com.dralevel.common.broker.client.enums.ActionType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import java.util.List;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class WebSocketRequest extends RequestMessage {

  private ActionType actionType;
  private List<String> usernames;
  private List<String> roles;
  private List<Long> userIds;

  private static final String DEFAULT_ROUTING_KEY = "ws";

  @Override
  public String getRoutingKey() {
    return DEFAULT_ROUTING_KEY;
  }

}
