package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Service request message.
 */
@Getter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class RequestMessage extends RequestResponseMessage {

    /**
     * Request's ID.
     */
    private String id;

    /**
     * Response topic for an asynchronous request.
     */
    private String responseTopic;

    /**
     * This is a convenient factory method.
     * It creates only service response based on this service request.
     *
     * @param responseBody The body of the response.
     * @return The created {@link ResponseMessage} instance.
     */
    public ResponseMessage createResponse(JsonNode responseBody) {
        // Reassigns the current response topic to itself, so the field is left unchanged.
        return createResponse(responseBody, responseTopic);
    }

    /**
     * This is a convenient factory method.
     * It saves new response topic in {@link #responseTopic}
     * and then creates only service response based on this service request.
     *
     * @param responseBody  The body of the response.
     * @param responseTopic The topic to which response is to be sent.
     * @return The created {@link ResponseMessage} instance.
     */
    public ResponseMessage createResponse(JsonNode responseBody, String responseTopic) {
        // Side effect: this request's response topic is overwritten. The response built below does
        // not carry the topic itself.
        this.responseTopic = responseTopic;
        // Copies the raw type field, not getType(). A request without an explicit type therefore
        // yields a response whose type falls back to "ResponseMessage".
        return ResponseMessage.builder()
                .requestId(this.id)
                .body(responseBody)
                .type(this.type)
                .build();
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "RequestMessage{" +
                "id='" + id + '\'' +
                ", responseTopic='" + responseTopic + '\'' +
                ", body=" + body +
                ", exchange='" + exchange + '\'' +
                ", type='" + type + '\'' +
                ", routingKey='" + routingKey + '\'' +
                '}';
    }
}
