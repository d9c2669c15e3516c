package com.dralevel.common.broker.client.core.queue;

/**
 * Queue with no settings of its own; every flag, name and key rule comes from
 * AbstractMessageQueue.
 */
public class ServiceQueue extends AbstractMessageQueue {

    /**
     * Constructs an instance of {@link ServiceQueue} using the provided builder.
     *
     * @param b an instance of {@link ServiceQueueBuilder}
     */
    protected ServiceQueue(ServiceQueueBuilder<?,?> b) {
        super(b);
    }

    /**
     * Creates and returns a new {@link ServiceQueueBuilder} instance.
     *
     * @return a new instance of {@link ServiceQueueBuilder}
     */
    public static ServiceQueueBuilder<?, ?> builder() {
        return new ServiceQueueBuilderImpl();
    }

    /**
     * Extension point for subclass builders; ServiceQueueBuilderImpl is the only concrete form
     * here.
     */
    @SuppressWarnings("unchecked")
    public static abstract class ServiceQueueBuilder<C extends ServiceQueue, B extends ServiceQueueBuilder<C, B>>
            extends AbstractMessageQueue.AbstractMessageQueueBuilder<C, B> {
        protected abstract B self();
        public abstract C build();

        public String toString() {
            return "ServiceQueue.ServiceQueueBuilder(super=" + super.toString() + ")";
        }
    }

    /**
     * Returns itself as the concrete B, and build() passes itself to the protected constructor.
     */
    private static final class ServiceQueueBuilderImpl extends ServiceQueueBuilder<ServiceQueue, ServiceQueueBuilderImpl> {
        protected ServiceQueueBuilderImpl self() {
            return this;
        }
        public ServiceQueue build() {
            return new ServiceQueue(this);
        }
    }
}
