package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import org.springframework.amqp.core.MessagePostProcessor;

/**
 * Broker message.
 */
public abstract class BrokerMessage {

    /**
     * Default routing key value.
     */
    String DEFAULT_ROUTING_KEY = "all";

    /**
     * {@code true} if the message was successfully processed
     * after receiving from the broker and can safely discarded,
     * {@code false} if the message should be republished a new attempt to handle it.
     */
    @JsonIgnore
    private boolean isAcknowledged = false;

    /**
     * Exchange name
     */
    String exchange;

    /**
     * Type of the message.
     * By default it has the "SimpleName" of the instance's class.
     */
    String type;

    /**
     * Routing key of the message within the exchange.
     * By default it has {@link #DEFAULT_ROUTING_KEY}.
     */
    String routingKey;

    /**
     * Actual content.
     * It should be {@link JsonNode}
     * because it can represent any valid JSONObject.
     */
    JsonNode body;

    /**
     * Message post processor to add custom headers with custom values.
     */
    MessagePostProcessor messagePostProcessor;

    /**
     * @return {@code true} if the message was successfully processed
     * and can safely discarded, {@code false} if the message should be republished
     * a new attempt to handle it.
     */
    @JsonIgnore
    public final boolean isAcknowledged() {
        return isAcknowledged;
    }

    /**
     * @param acknowledged {@code true} if the message was successfully processed after receiving
     *                     from the broker and can safely discarded,
     *                     {@code false} if the message should be republished
     *                     a new attempt to handle it.
     */
    @JsonIgnore
    public final void setAcknowledged(boolean acknowledged) {
        // Local processing state only. @JsonIgnore keeps it out of serialized JSON, so it never
        // travels with the message.
        isAcknowledged = acknowledged;
    }

    /**
     * Retrieves the routing key.
     *
     * @return The routing key.
     */
    public String getRoutingKey() {
        // A null routing key falls back to this instance's DEFAULT_ROUTING_KEY, which is "all"
        // unless the builder replaced it. Subclasses such as ServiceInfoUpdate override this with
        // their own fallback.
        return Optional.ofNullable(routingKey)
            .orElse(DEFAULT_ROUTING_KEY);
    }

    /**
     * Sets routing key of the message.
     * @param routingKey The new routing key.
     */
    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    /**
     * Retrieves the type of the message.
     * @return Message type.
     */
    public String getType() {
        // With no explicit type, the runtime class name is used. For example, an EventMessage
        // built without a type reports "EventMessage", so renaming a subclass changes its message
        // type.
        return Optional.ofNullable(type).orElse(getClass().getSimpleName());
    }

    /**
     * Retrieves the name of the exchange to which the message should be delivered.
     * @return Exchange name, or an empty string if none is set.
     */
    public String getExchange() {
        // Subclasses with a fixed exchange override this and ignore the field.
        return Optional.ofNullable(exchange).orElse("");
    }

    /**
     * Retrieves the message body.
     * @return Message body.
     */
    public JsonNode getBody() {
        return body;
    }

    /**
     * Retrieves the custom message post processor if present
     * or the default no-operation does-nothing processor.
     * @return Custom or default message post processor.
     */
    @JsonIgnore
    public MessagePostProcessor getMessagePostProcessor() {
        // Never returns null. Without a custom processor, an identity processor is returned that
        // passes the message through unchanged, so callers can apply the result without a null
        // check. A new lambda is created on each call.
        return Optional.ofNullable(messagePostProcessor)
                .orElse(message -> message);
    }

    /**
     * Sets custom message post processor to add any custom headers.
     * @param messagePostProcessor Message post processor.
     */
    @JsonIgnore
    public void setMessagePostProcessor(MessagePostProcessor messagePostProcessor) {
        this.messagePostProcessor = messagePostProcessor;
    }

    /**
     * Verifies if this message instance is assignable
     * to objects of the class represented by the given class
     * and casts it well-typed message instance.
     *
     * @param clazz The class against which type checking is performed.
     * @return An instance of the given class if conditions match, or {@link Optional#empty()}.
     */
    public <T> Optional<T> castTo(Class<T> clazz) {
        // The check uses the runtime class, so supertypes match too. A ResponseMessage cast to
        // RequestResponseMessage is present, while cast to RequestMessage it is empty. Never
        // throws ClassCastException.
        return clazz.isAssignableFrom(getClass())
                ? Optional.of(clazz.cast(this))
                : Optional.empty();
    }

    /**
     * {@inheritDoc}
     *
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "BrokerMessage{" +
                "isAcknowledged=" + isAcknowledged +
                ", exchange='" + exchange + '\'' +
                ", type='" + type + '\'' +
                ", routingKey='" + routingKey + '\'' +
                ", body=" + body +
                '}';
    }

    // constructors

    /**
     * @see Object#Object()
     */
    public BrokerMessage() {}

    /**
     * @see Object#Object()
     */
    protected BrokerMessage(BrokerMessageBuilder<?, ?> builder) {
        // keep the field's default unless the builder sets one
        if (builder.DEFAULT_ROUTING_KEY != null) {
            this.DEFAULT_ROUTING_KEY = builder.DEFAULT_ROUTING_KEY;
        }
        // Fields are copied as given, nulls included; the getters supply the fallbacks at read
        // time.
        this.isAcknowledged = builder.isAcknowledged;
        this.exchange = builder.exchange;
        this.type = builder.type;
        this.routingKey = builder.routingKey;
        this.body = builder.body;
        this.messagePostProcessor = builder.messagePostProcessor;
    }

    /**
     * Self-typed builder: C is the message being built and B the concrete builder, so chained
     * setters keep returning the subclass builder.
     */
    public static abstract class BrokerMessageBuilder<C extends BrokerMessage, B extends BrokerMessageBuilder<C, B>> {
        private String DEFAULT_ROUTING_KEY;
        private boolean isAcknowledged;
        private String exchange;
        private String type;
        private String routingKey;
        private JsonNode body;
        private MessagePostProcessor messagePostProcessor;

        public BrokerMessageBuilder() {
        }

        /**
         * Overrides the fallback routing key for this one message only; if left null, the message
         * keeps "all".
         */
        public B DEFAULT_ROUTING_KEY(final String DEFAULT_ROUTING_KEY) {
            this.DEFAULT_ROUTING_KEY = DEFAULT_ROUTING_KEY;
            return self();
        }

        @JsonIgnore
        public B isAcknowledged(final boolean isAcknowledged) {
            this.isAcknowledged = isAcknowledged;
            return self();
        }

        public B exchange(final String exchange) {
            this.exchange = exchange;
            return self();
        }

        public B type(final String type) {
            this.type = type;
            return self();
        }

        public B routingKey(final String routingKey) {
            this.routingKey = routingKey;
            return self();
        }

        public B body(final JsonNode body) {
            this.body = body;
            return self();
        }

        public B messagePostProcessor(final MessagePostProcessor messagePostProcessor) {
            this.messagePostProcessor = messagePostProcessor;
            return self();
        }

        /**
         * Concrete builders return this, which lets the inherited setters return B without a cast.
         */
        protected abstract B self();

        public abstract C build();

        @Override
        public String toString() {
            return "BrokerMessage.BrokerMessageBuilder(DEFAULT_ROUTING_KEY=" + this.DEFAULT_ROUTING_KEY + ", isAcknowledged=" + this.isAcknowledged + ", exchange=" + this.exchange + ", type=" + this.type + ", routingKey=" + this.routingKey + ", body=" + this.body + ", messagePostProcessor=" + this.messagePostProcessor + ")";
        }
    }
}
