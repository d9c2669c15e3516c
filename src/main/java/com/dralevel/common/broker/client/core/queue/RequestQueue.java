package com.dralevel.common.broker.client.core.queue;

/**
 * Queue with no settings of its own; every flag, name and key rule comes from
 * AbstractMessageQueue.
 */
public class RequestQueue extends AbstractMessageQueue {

    /**
     * Constructs an instance of {@link RequestQueue} using the provided builder.
     *
     * @param b an instance of {@link RequestQueueBuilder}
     */
    protected RequestQueue(RequestQueueBuilder<?, ?> b) {
        super(b);
    }

    /**
     * Creates and returns a new {@link RequestQueueBuilder} instance.
     *
     * @return a new instance of {@link RequestQueueBuilder}
     */
    public static RequestQueueBuilder<?, ?> builder() {
        return new RequestQueueBuilderImpl();
    }

    /**
     * Extension point for subclass builders; RequestQueueBuilderImpl is the only concrete form
     * here.
     */
    @SuppressWarnings("unchecked")
    public static abstract class RequestQueueBuilder<C extends RequestQueue, B extends RequestQueueBuilder<C, B>>
            extends AbstractMessageQueue.AbstractMessageQueueBuilder<C, B> {
        protected abstract B self();
        public abstract C build();

        public String toString() {
            return "RequestQueue.RequestQueueBuilder(super=" + super.toString() + ")";
        }
    }

    /**
     * Returns itself as the concrete B, and build() passes itself to the protected constructor.
     */
    private static final class RequestQueueBuilderImpl extends RequestQueueBuilder<RequestQueue, RequestQueueBuilderImpl> {
        protected RequestQueueBuilderImpl self() {
            return this;
        }
        public RequestQueue build() {
            return new RequestQueue(this);
        }
    }
}
