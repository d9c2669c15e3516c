/*
 * Base class for services that run scheduled jobs. getHandler subscribes the given queue to
 * schedule-execute requests and schedule-create responses. Requests whose type matches this
 * handler's type go to onExecute, and responses typed "Schedule" go to onCreateResponse. After
 * each execution it replies on the request's response topic with a success or failure result, so
 * subclasses only supply the work and its localized descriptions. The queue name and type are
 * fixed at construction.
 */
package com.dralevel.common.broker.client.helpers.scheduling;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.uni.QueueSubscription;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.entities.schedule.ScheduleExecutionResult;
import com.dralevel.common.enums.ExecutionResult;
import com.dralevel.common.exception.ScheduleExecutionException;
import com.dralevel.common.json.mapper.JsonHelper;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles schedule execution requests of the given type and schedule creation responses,
 * answering each execution request with its result.
 */
public abstract class SchedulingHandler implements UnifiedMessageHandler {

  private final String queueName;
  private final String type;

  public SchedulingHandler(String queueName, String type) {
    this.queueName = queueName;
    this.type = type;
  }

  /**
   * Both type filters compare without regard to case, so a handler built with type "report" also
   * accepts "REPORT"; the routing keys come from SchedulingHelper so that senders and this
   * subscriber use the same keys.
   */
  @Override
  public UnifiedHandler getHandler() {
    return UnifiedHandler.builder()
            .addRequestQueueSubscription(
                    QueueSubscription.builder(queueName, List.of(SchedulingHelper.REQUEST_EXECUTE)).build()
            )
            .addRequestHandler(
                    ScheduleRequest.class,
                    this::processExecutionRequest,
                    (msgType -> msgType.equalsIgnoreCase(type))
            )
            .addResponseQueueSubscription(
                    QueueSubscription.builder(queueName, List.of(SchedulingHelper.RESPONSE_CREATE)).build()
            )
            .addResponseHandler(
                    ResponseMessage.class,
                    this::processCreateResponse,
                    (msgType -> msgType.equalsIgnoreCase("Schedule"))
            )
            .build();
  }

  protected abstract void onExecute(ScheduleRequest scheduleRequest) throws ScheduleExecutionException;

  /**
   * Override to react to schedule-creation replies; the default ignores them.
   */
  protected void onCreateResponse(ResponseMessage responseMessage) {
    // intentionally empty
  }

  protected abstract Map<Locale, String> describeSuccess();

  /**
   * describeSuccess is called only after onExecute returns normally. Only a
   * ScheduleExecutionException turns into a FAILURE reply carrying its own description; any other
   * exception from onExecute escapes without a reply.
   */
  private void processExecutionRequest(MessageBrokerSender brokerSender, ScheduleRequest scheduleRequest) {
    try {
      onExecute(scheduleRequest);
      sendExecutionResult(brokerSender, scheduleRequest, ExecutionResult.SUCCESS, describeSuccess());
    } catch (ScheduleExecutionException e) {
      sendExecutionResult(brokerSender, scheduleRequest, ExecutionResult.FAILURE, e.describeFailure());
    }
  }

  private void processCreateResponse(MessageBrokerSender brokerSender, ResponseMessage responseMessage) {
    onCreateResponse(responseMessage);
  }

  /**
   * Builds a "Schedule"-typed reply whose requestId echoes the request id. For a request sent by
   * SchedulingHelper.execute with journal id 42, the reply carries requestId "42" and goes to
   * "response.schedule.execute".
   */
  private void sendExecutionResult(MessageBrokerSender brokerSender,
                                   ScheduleRequest scheduleRequest,
                                   ExecutionResult executionResult,
                                   Map<Locale, String> description) {
    ScheduleExecutionResult scheduleExecutionResult = new ScheduleExecutionResult(executionResult, description);
    ResponseMessage responseMessage = ResponseMessage.builder()
            .requestId(scheduleRequest.getId())
            .body(JsonHelper.MAPPER.valueToTree(scheduleExecutionResult))
            .type("Schedule")
            .build();
    brokerSender.send(responseMessage, scheduleRequest.getResponseTopic());
  }

}
