/*
 * Publishes schedule requests through a sender bound to the given connection: execute asks a
 * worker to run a journaled schedule entry, and create asks for a new schedule. The routing keys
 * pair with the ones SchedulingHandler subscribes to, so handlers receive execute requests and
 * create replies.
 */
package com.dralevel.common.broker.client.helpers.scheduling;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dralevel.common.broker.client.MessageBrokerConnection;
import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.entities.DataRequestOptions;
import com.dralevel.common.entities.schedule.BasicSchedule;
import com.dralevel.common.entities.schedule.repetition.Repetition;
import com.dralevel.common.json.mapper.JsonHelper;

import java.util.Objects;

public class SchedulingHelper {

  /**
   * Package-visible because SchedulingHandler subscribes with these two keys.
   */
  static final String REQUEST_EXECUTE = "request.schedule.execute";
  static final String RESPONSE_CREATE = "response.schedule.create";
  private static final String RESPONSE_EXECUTE = "response.schedule.execute";
  private static final String REQUEST_CREATE = "request.schedule.create";

  private final MessageBrokerSender messageBrokerSender;

  public SchedulingHelper(MessageBrokerConnection brokerConnection) {
    this.messageBrokerSender = new MessageBrokerSender(brokerConnection);
  }

  /**
   * The journal id becomes the request id as text, so 42 gives "42" and null gives "null"; replies
   * are requested on the execute-response key.
   */
  public void execute(Long scheduleJournalId, Long userId, String type, JsonNode payload) {
    ScheduleRequest request = ScheduleRequest.builder()
            .id(String.valueOf(scheduleJournalId))
            .userId(userId)
            .type(type)
            .body(payload)
            .responseTopic(RESPONSE_EXECUTE)
            .build();
    messageBrokerSender.send(request, REQUEST_EXECUTE);
  }

  /**
   * The schedule is serialized to a JSON object and gains a repetitionPattern field holding the
   * repetition; the request id is freshly generated.
   */
  public void create(Long userId, BasicSchedule schedule, Repetition repetition) {
    Objects.requireNonNull(userId, "User id must not be null");
    ScheduleRequest request = ScheduleRequest.builder()
            .id(String.valueOf(DataRequestOptions.generateID()))
            .userId(userId)
            .type("Schedule")
            .body(JsonHelper.MAPPER.convertValue(schedule, ObjectNode.class)
                    .set("repetitionPattern", JsonHelper.MAPPER.valueToTree(repetition))
            )
            .responseTopic(RESPONSE_CREATE)
            .build();
    messageBrokerSender.send(request, REQUEST_CREATE);
  }

}
