package com.dralevel.common.broker.client.core.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code use only the name.
 */
@Getter
@ToString
@EqualsAndHashCode(of = "name")
public abstract class AbstractMessageQueue implements MessageQueue {
    private final String name;

    private final Boolean isAutoDeleted;
    private final Boolean isDurable;
    private final Boolean isExclusive;
    private final Boolean isRecoverable;

    @Setter
    private List<String> routingKeys;

    /**
     * When no name was given, the queue is named by a random UUID string generated once.
     */
    public String getName() {
        return this.name;
    }

    public List<String> getRoutingKeys() {
        return this.routingKeys;
    }

    /**
     * The four flags fall back to defaults when unset: auto-delete false, durable true, exclusive
     * false, recoverable true.
     */
    public boolean isAutoDeleted() {
        return Optional.ofNullable(this.isAutoDeleted).orElse(false);
    }

    public boolean isDurable() {
        return Optional.ofNullable(this.isDurable).orElse(true);
    }

    public boolean isExclusive() {
        return Optional.ofNullable(this.isExclusive).orElse(false);
    }

    public boolean isRecoverable() {
        return Optional.ofNullable(this.isRecoverable).orElse(true);
    }


    /**
     * This constructor stores the given list as is; unlike the builder path, it does not copy it
     * or make it read-only.
     */
    public AbstractMessageQueue(String name, Boolean isAutoDeleted, Boolean isDurable, Boolean isExclusive,
                                Boolean isRecoverable, List<String> routingKeys) {
        this.name = Optional.ofNullable(name).orElseGet(() -> UUID.randomUUID().toString());
        this.isAutoDeleted = isAutoDeleted;
        this.isDurable = isDurable;
        this.isExclusive = isExclusive;
        this.isRecoverable = isRecoverable;
        this.routingKeys = routingKeys;
    }

    /**
     * Constructs an instance of {@link AbstractMessageQueue} using the provided custom builder.
     *
     * @param b an instance of {@link AbstractMessageQueueBuilder} for {@link AbstractMessageQueue}
     */
    protected AbstractMessageQueue(AbstractMessageQueueBuilder<?, ?> b) {
        this.name = Optional.ofNullable(b.name).orElseGet(() -> UUID.randomUUID().toString());
        this.isAutoDeleted = b.isAutoDeleted;
        this.isDurable = b.isDurable;
        this.isExclusive = b.isExclusive;
        this.isRecoverable = b.isRecoverable;
        // A null or empty builder list becomes an empty list. Otherwise the keys are copied into a
        // read-only list, so later builder changes never reach a built queue.
        switch (b.routingKeys == null ? 0 : b.routingKeys.size()) {
            case 0:
                this.routingKeys = Collections.emptyList();
                break;
            case 1:
                this.routingKeys = Collections.singletonList(b.routingKeys.get(0));
                break;
            default:
                this.routingKeys = Collections.unmodifiableList(new ArrayList<>(b.routingKeys));
        }
    }

    @SuppressWarnings("unchecked")
    public static abstract class AbstractMessageQueueBuilder<C extends AbstractMessageQueue, B extends AbstractMessageQueueBuilder<C, B>> {
        /**
         * A null flag here means unset, and the queue getters then supply its default.
         */
        private String name;
        private Boolean isAutoDeleted;
        private Boolean isDurable;
        private Boolean isExclusive;
        private Boolean isRecoverable;
        private ArrayList<String> routingKeys;

        /**
         * Set the name of the queue.
         *
         * @param name the name of the queue
         * @return this {@link AbstractMessageQueueBuilder} instance
         */
        public B name(String name) {
            this.name = name;
            return self();
        }

        /**
         * Specify if the queue is auto-deleted.
         *
         * @param isAutoDeleted {@code true} if the queue is auto-deleted, {@code false} otherwise
         * @return this {@link AbstractMessageQueueBuilder} instance
         */
        public B isAutoDeleted(Boolean isAutoDeleted) {
            this.isAutoDeleted = isAutoDeleted;
            return self();
        }

        /**
         * Specify if the queue is durable.
         *
         * @param isDurable {@code true} if the queue is durable, {@code false} otherwise
         * @return this {@link AbstractMessageQueueBuilder} instance
         */
        public B isDurable(Boolean isDurable) {
            this.isDurable = isDurable;
            return self();
        }

        /**
         * Specify if the queue is exclusive.
         *
         * @param isExclusive {@code true} if the queue is exclusive, {@code false} otherwise
         * @return this {@link AbstractMessageQueueBuilder} instance
         */
        public B isExclusive(Boolean isExclusive) {
            this.isExclusive = isExclusive;
            return self();
        }

        /**
         * Specify if the queue is recoverable.
         *
         * @param isRecoverable {@code true} if the queue is recoverable, {@code false} otherwise
         * @return this {@link AbstractMessageQueueBuilder} instance
         */
        public B isRecoverable(Boolean isRecoverable) {
            this.isRecoverable = isRecoverable;
            return self();
        }

        /**
         * Add a single routing key to the queue.
         *
         * @param routingKey the routing key to be added
         * @return this {@link AbstractMessageQueueBuilder} instance
         */
        public B routingKey(String routingKey) {
            // The key list is created on first use; a null routing key is added like any other
            // value.
            if (this.routingKeys == null) {
                this.routingKeys = new ArrayList<>();
            }
            this.routingKeys.add(routingKey);
            return self();
        }

        /**
         * Add a collection of routing keys to the queue.
         *
         * @param routingKeys the collection of routing keys to be added
         * @return this {@link AbstractMessageQueueBuilder} instance
         */
        public B routingKeys(Collection<? extends String> routingKeys) {
            // A null collection is rejected outright, whereas an empty one only creates the list.
            if (routingKeys == null) {
                throw new NullPointerException("routingKeys cannot be null");
            }
            if (this.routingKeys == null) {
                this.routingKeys = new ArrayList<>();
            }
            this.routingKeys.addAll(routingKeys);
            return self();
        }

        /**
         * Remove all routing keys from the queue.
         *
         * @return this {@link AbstractMessageQueueBuilder} instance
         */
        public B clearRoutingKeys() {
            if (this.routingKeys != null) {
                this.routingKeys.clear();
            }
            return self();
        }

        /**
         * Returns the concrete builder so chained calls keep their subclass type.
         */
        protected abstract B self();

        public abstract C build();

        public String toString() {
            return "AbstractMessageQueue.AbstractMessageQueueBuilder(name=" + this.name + ", isAutoDeleted=" + this.isAutoDeleted + ", isDurable=" + this.isDurable + ", isExclusive=" + this.isExclusive + ", isRecoverable=" + this.isRecoverable + ", routingKeys=" + this.routingKeys + ")";
        }
    }
}
