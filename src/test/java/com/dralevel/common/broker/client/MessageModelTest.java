/*
 * Checks the message model without a broker. It covers Result's two branches and its JSON form,
 * the defaults that message builders set, castTo, createResponse, and ActionType parsing. Every
 * test builds its values directly and compares them, so this class needs neither the BrokerTest
 * base nor any cleanup.
 */
package com.dralevel.common.broker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.broker.client.dto.EventMessage;
import com.dralevel.common.broker.client.dto.RequestMessage;
import com.dralevel.common.broker.client.dto.RequestResponseMessage;
import com.dralevel.common.broker.client.dto.ResponseMessage;
import com.dralevel.common.broker.client.dto.Result;
import com.dralevel.common.broker.client.dto.ServiceInfoUpdate;
import com.dralevel.common.broker.client.dto.UpdateMessage;
import com.dralevel.common.broker.client.enums.ActionType;
import com.dralevel.common.json.mapper.JsonHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class MessageModelTest {

    @Test
    void successAndFailureMapFlatMapAndConsumeTheirOwnSide() {
        // Each map or flatMap acts only on its own side. For example, mapFailure on success 2
        // keeps 2, and mapSuccess on failure broken keeps broken.
        Result<Integer, String> success = Result.success(2);
        Result<Integer, String> failure = Result.failure("broken");

        assertEquals(Optional.of(3), success.mapSuccess(value -> value + 1).getValue());
        assertEquals(Optional.of(2), success.mapFailure(String::length).getValue());
        assertEquals(Optional.of("broken!"), failure.mapFailure(error -> error + "!").getError());
        assertEquals(Optional.of("broken"), failure.mapSuccess(value -> value + 1).getError());
        // flatMap can switch sides. Here success 2 becomes failure odd, and flatMapFailure turns
        // broken into success 6, its length.
        assertEquals(Optional.of("odd"), success.flatMapSuccess(value -> Result.<Integer, String>failure("odd"))
                .getError());
        assertEquals(Optional.of(6), failure.flatMapFailure(error -> Result.<Integer, Integer>success(error.length()))
                .getValue());
        assertTrue(failure.flatMapSuccess(value -> Result.success(value + 1)).isFailure());
        assertTrue(success.flatMapFailure(error -> Result.failure(error.length())).isSuccess());

        List<Object> consumed = new ArrayList<>();
        // consume runs only the consumer for its own side, so the list ends as 2 followed by error
        // broken.
        success.consume(consumed::add, error -> consumed.add("error " + error));
        failure.consume(consumed::add, error -> consumed.add("error " + error));
        assertEquals(List.of(2, "error broken"), consumed);
    }

    @Test
    void successWithoutAValueCanBeReadMappedAndConsumed() {
        // A success holding null reads as an empty Optional. Even so, mapSuccess and
        // flatMapSuccess still run their function, and consume passes null to the success
        // consumer.
        Result<Void, String> done = Result.success(null);

        assertEquals(Optional.empty(), done.getValue());
        assertEquals(Optional.of("mapped"), done.mapSuccess(nothing -> "mapped").getValue());
        assertEquals(Optional.of("next"), done.flatMapSuccess(nothing -> Result.success("next")).getValue());
        List<Object> consumed = new ArrayList<>();
        done.consume(consumed::add, consumed::add);
        // singletonList is used here because List.of rejects null elements.
        assertEquals(Collections.singletonList(null), consumed);
    }

    @Test
    void resultsSurviveAJsonRoundTrip() throws Exception {
        // The TypeReference keeps both generic arguments for Jackson. The instance checks below
        // expect the JSON to record whether a Success or a Failure was written.
        TypeReference<Result<String, String>> type = new TypeReference<>() {
        };

        Result<String, String> success = JsonHelper.MAPPER.readValue(
                JsonHelper.MAPPER.writeValueAsString(Result.success("done")), type);
        Result<String, String> failure = JsonHelper.MAPPER.readValue(
                JsonHelper.MAPPER.writeValueAsString(Result.failure("broken")), type);

        assertInstanceOf(Result.Success.class, success);
        assertEquals(Optional.of("done"), success.getValue());
        assertInstanceOf(Result.Failure.class, failure);
        assertEquals(Optional.of("broken"), failure.getError());
    }

    @Test
    void messagesDefaultTheirRoutingKeyAndTypeAndKeepTheirExchange() {
        // The exchange set on the builder is not expected to stick. An event message stays on
        // services.events, with routing key all and its class's simple name as its type.
        EventMessage event = EventMessage.builder().exchange("elsewhere").build();

        assertEquals("all", event.getRoutingKey());
        assertEquals("EventMessage", event.getType());
        assertEquals("services.events", event.getExchange());
        assertEquals("services.updates", UpdateMessage.builder().build().getExchange());
        assertEquals("service.registry", ServiceInfoUpdate.builder().build().getExchange());
        // Each kind of message has its own fixed exchange; a ResponseMessage is expected on
        // services.requests.
        assertEquals("services.requests", ResponseMessage.builder().build().getExchange());
    }

    @Test
    void castToKeepsTheRuntimeClass() {
        ResponseMessage response = ResponseMessage.builder().build();

        // castTo is expected to return the same object when it is an instance of the target class,
        // and empty otherwise. A response is a RequestResponseMessage but not a RequestMessage.
        assertEquals(Optional.of(response), response.castTo(RequestResponseMessage.class));
        assertEquals(Optional.empty(), response.castTo(RequestMessage.class));
    }

    @Test
    void createResponseCarriesTheRequestIdAndTheBody() {
        RequestMessage request = RequestMessage.builder().id("r1").type("Question").build();

        // The response takes the request's id as its requestId and keeps the request's type; the
        // given node becomes its body.
        ResponseMessage response = request.createResponse(new TextNode("answer"));

        assertEquals("r1", response.getRequestId());
        assertEquals("answer", response.getBody().asText());
        assertEquals("Question", response.getType());
    }

    @Test
    void actionTypeIgnoresCaseAndGivesNothingForUnknownText() {
        // from ignores case, so delete matches DELETE, and it gives empty instead of throwing for
        // unknown text.
        assertEquals(Optional.of(ActionType.DELETE), ActionType.from("delete"));
        assertEquals(Optional.empty(), ActionType.from("destroy"));
    }
}
