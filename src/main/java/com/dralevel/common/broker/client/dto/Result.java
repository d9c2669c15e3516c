package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Represents a result of an operation, which can be either a success with a value
 * or a failure with an error.
 *
 * @param <T> Type of the success value.
 * @param <E> Type of the error value.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
        // DEDUCTION picks the subtype from the property names present, with no type field. JSON
        // with "value" becomes Success, and JSON with "error" becomes Failure, so the two subtypes
        // must keep distinct property names.
        @JsonSubTypes.Type(Result.Success.class),
        @JsonSubTypes.Type(Result.Failure.class)
})
public interface Result<T, E> {

    /**
     * Indicates whether the result is successful.
     *
     * @return true if this is a success; otherwise false.
     */
    boolean isSuccess();

    /**
     * Indicates whether the result is a failure.
     *
     * @return true if this is a failure; otherwise false.
     */
    boolean isFailure();

    /**
     * Gets the success value wrapped in an Optional, if present.
     *
     * @return an Optional containing the success value or empty if this is a failure or the value is null.
     */
    Optional<T> getValue();

    /**
     * Gets the error value wrapped in an Optional, if present.
     *
     * @return an Optional containing the error value or empty if this is a success.
     */
    Optional<E> getError();

    /**
     * @param mapper Function to transform the success value.
     * @return A new Result with the transformed success value.
     */
    default <newT> Result<newT, E> mapSuccess(Function<? super T, ? extends newT> mapper) {
        // A Failure holds no T, so the same instance is reused under the new success type instead
        // of copying the error.
        if (this.isFailure()) {
            return (Result.Failure<newT, E>) this;
        }

        // The mapper runs only on success, and its result becomes the new value. A null value or
        // result is accepted and reads as an empty getValue().
        return new Result.Success<>(mapper.apply(this.getValue().orElse(null)));
    }

    /**
     * @param mapper Function to transform the error value.
     * @return A new Result with the transformed error value.
     */
    default <newE> Result<T, newE> mapFailure(Function<? super E, ? extends newE> mapper) {
        // Mirror of mapSuccess: a Success holds no E, so it is reused as is.
        if (this.isSuccess()) {
            return (Result.Success<T, newE>) this;
        }

        return new Result.Failure<>(mapper.apply(this.getError().get()));
    }

    /**
     * Transforms this result into a new result by applying the provided function that returns another result.
     * If this result is a success, the function is applied to the success value.
     * If this result is a failure, this failure is returned, and the function is not applied.
     *
     * @param mapper A function to be applied to the success value, that returns a new result.
     * @param <newT> The type of the success value of the returned result.
     * @return A new result that either represents the outcome of the applied function if this result is successful,
     *         or the original failure if this result is a failure.
     */
    @SuppressWarnings("unchecked")
    default <newT> Result<newT, E> flatMapSuccess(
            Function<? super T, ? extends Result<? extends newT, E>> mapper) {
        if (this.isFailure()) {
            return (Result<newT, E>) this;
        }

        // The cast only narrows the wildcard success type; the mapper's Result is returned as is,
        // not rewrapped.
        return (Result<newT, E>) mapper.apply(this.getValue().orElse(null));
    }

    /**
     * Transforms this result into a new result by applying the provided function that returns another result.
     * If this result is a success, this result is returned as is.
     * If this result is a failure, a new result is produced by applying the provided function to the error value.
     *
     * @param mapper A function to be applied to the error value, that returns another result.
     * @param <newE> The type of the error value of the returned result.
     * @return A new result with the success value of this result if it is in a success state,
     *         or a new result as computed by the provided function if this result is in a failure state.
     */
    @SuppressWarnings("unchecked")
    default <newE> Result<T, newE> flatMapFailure(
            Function<? super E, ? extends Result<T, ? extends newE>> mapper) {
        if (this.isSuccess()) {
            return (Result<T, newE>) this;
        }
        // The mapper's Result is returned as is; the cast only narrows the wildcard error type.
        return (Result<T, newE>) mapper.apply(this.getError().get());
    }

    /**
     * Applies one of the consumer functions based on whether this result is a success or a failure.
     * If this result is a success, applies the valueConsumer to the success value.
     * If this result is a failure, applies the errorConsumer to the error value.
     *
     * @param valueConsumer The consumer function to be applied to the success value.
     * @param errorConsumer The consumer function to be applied to the error value.
     */
    default void consume(Consumer<? super T> valueConsumer, Consumer<? super E> errorConsumer) {
        // Exactly one consumer runs; the other is never called.
        if (isSuccess()) {
            valueConsumer.accept(getValue().orElse(null));
        } else {
            errorConsumer.accept(getError().get());
        }
    }

    /**
     * Represents a successful result.
     *
     * @param <T> Type of the success value.
     * @param <E> Type of the error value, not used in Success but required for consistency.
     */
    @JsonAutoDetect(
            getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE,
            fieldVisibility = JsonAutoDetect.Visibility.ANY,
            creatorVisibility = JsonAutoDetect.Visibility.ANY
    )
    final class Success<T, E> implements Result<T, E> {
        /**
         * Serialized through the field, not getters. With getter detection off, isSuccess,
         * isFailure and getValue stay out of JSON, where they would add properties and defeat
         * deduction by property name.
         */
        private final T value;

        /**
         * Private, so instances come only from Jackson or the success factory. The "value" name
         * must match the field for deduction to work.
         */
        @JsonCreator
        private Success(@JsonProperty("value") T value) {
            this.value = value;
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public boolean isFailure() {
            return false;
        }

        @Override
        public Optional<T> getValue() {
            // A Success built with null, such as for an operation that returns nothing, gives an
            // empty Optional here and hands null to mapSuccess, flatMapSuccess and consume.
            return Optional.ofNullable(this.value);
        }

        @Override
        public Optional<E> getError() {
            return Optional.empty();
        }
    }

    /**
     * Represents a failure result.
     *
     * @param <T> Type of the success value, not used in Failure but required for consistency.
     * @param <E> Type of the error value.
     */
    @JsonAutoDetect(
            getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE,
            fieldVisibility = JsonAutoDetect.Visibility.ANY,
            creatorVisibility = JsonAutoDetect.Visibility.ANY
    )
    final class Failure<T, E> implements Result<T, E> {
        private final E error;

        @JsonCreator
        private Failure(@JsonProperty("error") E error) {
            this.error = error;
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public boolean isFailure() {
            return true;
        }

        @Override
        public Optional<T> getValue() {
            return Optional.empty();
        }

        @Override
        public Optional<E> getError() {
            // A null error throws NullPointerException when read.
            return Optional.of(this.error);
        }
    }

    /**
     * Factory method for creating a successful Result instance.
     *
     * @param value The success value.
     * @return A new Result instance representing a success.
     */
    public static <T, E> Result<T, E> success(T value) {
        return new Success<>(value);
    }

    /**
     * Factory method for creating a failure Result instance.
     *
     * @param error The error value.
     * @return A new Result instance representing a failure.
     */
    public static <T, E> Result<T, E> failure(E error) {
        return new Failure<>(error);
    }
}
