package com.dralevel.common.broker.client.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Service response message.
 */
@Getter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class ResponseMessage extends RequestResponseMessage {

    /**
     * Reference to request's ID to correct matching of request and response.
     */
    private String requestId;

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // requestId is listed first because it is the only link back to the originating request;
        // RequestMessage.createResponse fills it from the request's id.
        return "ResponseMessage{" +
                "requestId='" + requestId + '\'' +
                ", body=" + body +
                ", exchange='" + exchange + '\'' +
                ", type='" + type + '\'' +
                ", routingKey='" + routingKey + '\'' +
                '}';
    }
}
