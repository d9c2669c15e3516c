package com.dralevel.common.broker.client.core.queue;

/**
 * Queue with no settings of its own; every flag, name and key rule comes from
 * AbstractMessageQueue.
 */
public class UpdateQueue extends AbstractMessageQueue {
    /**
     * Constructs an instance of {@link UpdateQueue} using the provided builder.
     *
     * @param b an instance of {@link UpdateQueueBuilder}
     */
    protected UpdateQueue(UpdateQueueBuilder<?, ?> b) {
        super(b);
    }

    /**
     * Creates and returns a new {@link UpdateQueueBuilder} instance.
     *
     * @return a new instance of {@link UpdateQueueBuilder}
     */
    public static UpdateQueueBuilder<?,?> builder() {
        return new UpdateQueueBuilderImpl();
    }
    /**
     * Extension point for subclass builders; UpdateQueueBuilderImpl is the only concrete form
     * here.
     */
    @SuppressWarnings("unchecked")
    public static abstract class UpdateQueueBuilder<C extends UpdateQueue, B extends UpdateQueueBuilder<C, B>>
            extends AbstractMessageQueue.AbstractMessageQueueBuilder<C, B> {
        protected abstract B self();

        public abstract C build();
        public String toString() {
            return "UpdateQueue.UpdateQueueBuilder(super=" + super.toString() + ")";
        }
    }
    /**
     * Returns itself as the concrete B, and build() passes itself to the protected constructor.
     */
    private static final class UpdateQueueBuilderImpl extends UpdateQueueBuilder<UpdateQueue, UpdateQueueBuilderImpl> {
        protected UpdateQueueBuilderImpl self() {
            return this;
        }
        public UpdateQueue build() {
            return new UpdateQueue(this);
        }
    }
}
