package com.dralevel.common.broker.client.core.sender;

import com.dralevel.common.broker.client.dto.BrokerMessage;
import com.dralevel.common.broker.client.exception.MessageBrokerClientException;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a producer on another thread, while every send happens on the thread that called run.
 */
public class SingleThreadMessageSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(SingleThreadMessageSender.class);
    private static final int DEFAULT_QUEUE_SIZE = 10;
    private final MessageSender sender;

    public SingleThreadMessageSender(MessageSender sender) {
        this.sender = sender;
    }

    public <M extends BrokerMessage> void run(SendOperation<M> operation) {
        // Bounded at 10 entries, so write blocks the producer while 10 messages are waiting to be
        // sent, until the stream is closed.
        var queue = new LinkedBlockingQueue<M>(DEFAULT_QUEUE_SIZE);
        var isCompleted = new AtomicBoolean(false);
        // runAsync uses the common ForkJoin pool, so the operation never runs on the caller
        // thread.
        var future = CompletableFuture.runAsync(() -> operation.execute(new OutputMessageStream<>() {
            @Override
            public void write(M message) {
                try {
                    LOGGER.debug("Adding message to stream using thread: {}", Thread.currentThread().getName());
                    // A closed stream refuses the message, also while write waits for room.
                    do {
                        if (isCompleted.get()) {
                            throw new MessageBrokerClientException("Message stream is closed");
                        }
                    } while (!queue.offer(message, 100, TimeUnit.MILLISECONDS));
                } catch (InterruptedException e) {
                    LOGGER.error("Error writing message to output stream", e);
                    close();
                }
            }

            @Override
            public void close() {
                LOGGER.debug("Closing message stream: {}", Thread.currentThread().getName());
                isCompleted.set(true);
            }
        }));
        var last = Instant.now().getEpochSecond();
        // The loop stops on close, when the producer returns or throws, on interrupt, on a failed
        // send, or after 300 seconds without a send; the timer resets after each sent message, not
        // at the start.
        while (!isCompleted.get() && !future.isDone() && ((Instant.now().getEpochSecond() - last) < 300L)) {
            try {
                // Polling with a 100 ms timeout lets the loop notice the completed flag and the
                // idle limit even when the queue is empty.
                var message = queue.poll(100, TimeUnit.MILLISECONDS);
                if (message != null) {
                    LOGGER.debug("Sending message using thread: {}", Thread.currentThread().getName());
                    sender.send(message, message.getRoutingKey());
                    last = Instant.now().getEpochSecond();
                }
            } catch (InterruptedException e) {
                LOGGER.error("Error getting data", e);
                isCompleted.set(true);
            } catch (RuntimeException e) {
                isCompleted.set(true);
                throw e;
            }
        }
        // The stream is closed once the loop stops, so a producer still blocked in write or still
        // running has its later writes refused.
        isCompleted.set(true);
        // Messages written just before close, or still left when the loop stops, are sent here so
        // they are not dropped.
        queue.forEach(m -> sender.send(m, m.getRoutingKey()));
        queue.clear();
        LOGGER.debug("Sending message finished. Message queue is empty");
        // A producer that threw has its exception rethrown here, wrapped in CompletionException.
        if (future.isCompletedExceptionally()) {
            future.join();
        }
        // Cancelling completes the future but does not interrupt a producer that is still running.
        if (!future.isDone()) {
            future.cancel(true);
        }
    }
}
