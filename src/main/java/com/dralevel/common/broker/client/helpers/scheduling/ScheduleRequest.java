/*
 * Request message for scheduling that adds a user id to the id, type, body and response-topic
 * fields it inherits from RequestMessage.
 */
package com.dralevel.common.broker.client.helpers.scheduling;

import com.dralevel.common.broker.client.dto.RequestMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class ScheduleRequest extends RequestMessage {

  private Long userId;

}
