/*
 * Runs the messaging helpers end to end against the broker: WebSocketSender notifications, plus
 * SchedulingHelper's execute and create requests. Each instance gets a fresh type from unique, and
 * every handler filters on it, so messages from other runs are ignored. Handlers put what they
 * receive into blocking queues, which next drains with a timeout. In the scheduling test,
 * ReportJob runs as the worker on the shared connection. A separate client on a second connection
 * plays the scheduler: it collects execution results and answers create requests.
 */
package com.dralevel.common.broker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.broker.client.dto.WebSocketRequest;
import com.dralevel.common.broker.client.enums.ActionType;
import com.dralevel.common.broker.client.helpers.WebSocketSender;
import com.dralevel.common.broker.client.helpers.scheduling.ScheduleRequest;
import com.dralevel.common.broker.client.helpers.scheduling.SchedulingHandler;
import com.dralevel.common.broker.client.helpers.scheduling.SchedulingHelper;
import com.dralevel.common.entities.schedule.BasicSchedule;
import com.dralevel.common.entities.schedule.ScheduleExecutionResult;
import com.dralevel.common.entities.schedule.repetition.Repetition;
import com.dralevel.common.enums.ExecutionResult;
import com.dralevel.common.exception.ScheduleExecutionException;
import com.dralevel.common.json.mapper.JsonHelper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HelpersTest extends BrokerTest {

    /**
     * Unique per test instance; each handler's type predicate compares against it.
     */
    private final String type = unique("Report");
    private MessageBrokerConnection connection;

    @BeforeEach
    void connect() {
        // Opened through open so that stopAll closes it after each test.
        connection = open(settings().build());
    }

    @Test
    void webSocketNotificationsReachTheWsQueue() throws Exception {
        BlockingQueue<WebSocketRequest> received = new LinkedBlockingQueue<>();
        UnifiedHandler handler = UnifiedHandler.builder()
                .addRequestHandler(WebSocketRequest.class, (sender, request) -> received.add(request), type::equals)
                .build();
        // A request queue with the routing key ws, where the test expects WebSocketSender to
        // publish; the handler takes only requests of this test's type.
        start(MessageBrokerClient.builder(connection)
                .withRequestQueue(unique("ws"), true, "ws")
                .messageHandlers(List.of(() -> handler)));
        WebSocketSender webSocketSender = new WebSocketSender(connection);

        // notifyAll names no recipients, so the request's usernames are expected to stay null.
        // notify with one username is expected to give a one-element list.
        webSocketSender.notifyAll(Map.of("id", 7), ActionType.CREATE, type);
        webSocketSender.notify(Map.of("id", 8), ActionType.DELETE, type, "alice");

        // Read in sending order: the CREATE notification first, then the DELETE one.
        WebSocketRequest toAll = next(received);
        assertEquals(ActionType.CREATE, toAll.getActionType());
        assertEquals(7, toAll.getBody().get("id").asInt());
        assertNull(toAll.getUsernames());
        WebSocketRequest toOne = next(received);
        assertEquals(ActionType.DELETE, toOne.getActionType());
        assertEquals(8, toOne.getBody().get("id").asInt());
        assertEquals(List.of("alice"), toOne.getUsernames());
    }

    /**
     * A job that fails when its payload says so.
     */
    static class ReportJob extends SchedulingHandler {
        /**
         * Collects the replies to create requests that reach the job, so the test can match them
         * to the request's id.
         */
        final BlockingQueue<ResponseMessage> createResponses = new LinkedBlockingQueue<>();

        ReportJob(String queueName, String type) {
            super(queueName, type);
        }

        @Override
        protected void onExecute(ScheduleRequest scheduleRequest) throws ScheduleExecutionException {
            // A text payload of fail makes the job throw, and the test expects that description in
            // a FAILURE result. Any other payload is expected to succeed with the describeSuccess
            // text.
            if (scheduleRequest.getBody().asText().equals("fail")) {
                throw new ScheduleExecutionException(Map.of(Locale.ENGLISH, "report failed"));
            }
        }

        @Override
        protected Map<Locale, String> describeSuccess() {
            return Map.of(Locale.ENGLISH, "report sent");
        }

        @Override
        protected void onCreateResponse(ResponseMessage responseMessage) {
            createResponses.add(responseMessage);
        }
    }

    @Test
    void schedulingRunsJobsAndCreatesSchedules() throws Exception {
        // The worker's queue name is unique per run, and it handles only this test's type.
        ReportJob job = new ReportJob(unique("worker"), type);
        start(MessageBrokerClient.builder(connection).messageHandlers(List.of(job)));
        BlockingQueue<ResponseMessage> results = new LinkedBlockingQueue<>();
        BlockingQueue<ScheduleRequest> createRequests = new LinkedBlockingQueue<>();
        // Collects execution results that arrive as Schedule responses. It answers create requests
        // with an empty Schedule response, sent to the request's own response topic and carrying
        // the request's id.
        UnifiedHandler scheduler = UnifiedHandler.builder()
                .addResponseHandler(ResponseMessage.class, (sender, response) -> results.add(response), "Schedule"::equals)
                .addRequestHandler(ScheduleRequest.class, (sender, request) -> {
                    // Create requests of other types are skipped, so they are neither recorded nor
                    // answered.
                    if (type.equals(request.getBody().path("type").asText())) {
                        createRequests.add(request);
                        sender.send(ResponseMessage.builder().requestId(request.getId()).type("Schedule").build(),
                                request.getResponseTopic());
                    }
                }, "Schedule"::equals)
                .build();
        // The scheduler's client gets a second connection, also closed by stopAll. Its queue is
        // bound to both the execute-response key and the create-request key.
        start(MessageBrokerClient.builder(open(settings().build()))
                .withRequestQueue(unique("scheduler"), true, "response.schedule.execute", "request.schedule.create")
                .messageHandlers(List.of(() -> scheduler)));
        SchedulingHelper helper = new SchedulingHelper(connection);

        // nanoTime gives a journal id unlikely to repeat across runs. The result's requestId is
        // expected to be this number as a decimal string.
        long journalId = System.nanoTime();
        helper.execute(journalId, 7L, type, new TextNode("run"));
        assertResult(next(results), journalId, ExecutionResult.SUCCESS, "report sent");
        // journalId + 1 keeps the failing run's result apart from the successful one.
        helper.execute(journalId + 1, 7L, type, new TextNode("fail"));
        assertResult(next(results), journalId + 1, ExecutionResult.FAILURE, "report failed");

        // Start time 0 with a repetition of every 1 DAYS. The test expects the unit to be
        // serialized under repetitionPattern by its enum name.
        BasicSchedule schedule = new BasicSchedule(type, new TextNode("run"), 0L);
        Repetition daily = new Repetition(1, ChronoUnit.DAYS);
        helper.create(7L, schedule, daily);
        ScheduleRequest create = next(createRequests);
        assertEquals(7L, create.getUserId());
        assertEquals("DAYS", create.getBody().get("repetitionPattern").get("unit").asText());
        // The job's onCreateResponse is expected to get the scheduler's reply, matched by the
        // create request's id.
        assertEquals(create.getId(), next(job.createResponses).getRequestId());
        // A null user id is expected to be refused with a NullPointerException.
        assertThrows(NullPointerException.class, () -> helper.create(null, schedule, daily));
    }

    private static void assertResult(ResponseMessage response, long journalId, ExecutionResult result,
                                     String description) throws Exception {
        assertEquals(String.valueOf(journalId), response.getRequestId());
        // The response body arrives as a JSON tree. The shared mapper turns it back into a
        // ScheduleExecutionResult, whose description map is keyed by Locale.
        ScheduleExecutionResult executionResult =
                JsonHelper.MAPPER.treeToValue(response.getBody(), ScheduleExecutionResult.class);
        assertEquals(result, executionResult.getResult());
        assertEquals(description, executionResult.getDescription().get(Locale.ENGLISH));
    }
}
