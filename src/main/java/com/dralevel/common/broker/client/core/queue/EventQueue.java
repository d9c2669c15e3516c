package com.dralevel.common.broker.client.core.queue;

/**
 * Queue with no settings of its own; every flag, name and key rule comes from
 * AbstractMessageQueue.
 */
public class EventQueue extends AbstractMessageQueue {
    /**
     * Constructs an instance of {@link EventQueue} using the provided builder.
     *
     * @param b an instance of {@link EventQueueBuilder}
     */
    protected EventQueue(EventQueueBuilder<?, ?> b) {
        super(b);
    }

    /**
     * Creates and returns a new {@link EventQueueBuilder} instance.
     *
     * @return a new instance of {@link EventQueueBuilder}
     */
    public static EventQueueBuilder<?, ?> builder() {
        return new EventQueueBuilderImpl();
    }

    /**
     * Extension point for subclass builders; EventQueueBuilderImpl is the only concrete form here.
     */
    @SuppressWarnings("unchecked")
    public static abstract class EventQueueBuilder<C extends EventQueue, B extends EventQueueBuilder<C, B>>
            extends AbstractMessageQueue.AbstractMessageQueueBuilder<C, B> {

        protected abstract B self();

        public abstract C build();

        public String toString() {
            return "EventQueue.EventQueueBuilder(super=" + super.toString() + ")";
        }
    }

    /**
     * Returns itself as the concrete B, and build() passes itself to the protected constructor.
     */
    private static final class EventQueueBuilderImpl extends EventQueueBuilder<EventQueue, EventQueueBuilderImpl> {

        protected EventQueueBuilderImpl self() {
            return this;
        }

        public EventQueue build() {
            return new EventQueue(this);
        }
    }
}
