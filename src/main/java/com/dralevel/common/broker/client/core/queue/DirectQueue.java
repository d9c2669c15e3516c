package com.dralevel.common.broker.client.core.queue;

/**
 * Queue with no settings of its own; every flag, name and key rule comes from
 * AbstractMessageQueue.
 */
public class DirectQueue extends AbstractMessageQueue {

    /**
     * Constructs an instance of {@link DirectQueue} using the provided builder.
     *
     * @param b an instance of {@link DirectQueueBuilder}
     */
    protected DirectQueue(DirectQueueBuilder<?, ?> b) {
        super(b);
    }

    /**
     * Creates and returns a new {@link DirectQueueBuilder} instance.
     *
     * @return a new instance of {@link DirectQueueBuilder}
     */
    public static DirectQueueBuilder<?, ?> builder() {
        return new DirectQueueBuilderImpl();
    }

    /**
     * Extension point for subclass builders; DirectQueueBuilderImpl is the only concrete form
     * here.
     */
    @SuppressWarnings("unchecked")
    public static abstract class DirectQueueBuilder<C extends DirectQueue, B extends DirectQueueBuilder<C, B>>
            extends AbstractMessageQueue.AbstractMessageQueueBuilder<C, B> {
        protected abstract B self();
        public abstract C build();
        public String toString() {
            return "DirectQueue.DirectQueueBuilder(super=" + super.toString() + ")";
        }
    }

    /**
     * Returns itself as the concrete B, and build() passes itself to the protected constructor.
     */
    private static final class DirectQueueBuilderImpl extends DirectQueueBuilder<DirectQueue, DirectQueueBuilderImpl> {
        protected DirectQueueBuilderImpl self() {
            return this;
        }
        public DirectQueue build() {
            return new DirectQueue(this);
        }
    }
}
