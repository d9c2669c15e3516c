/*
 * Describes one queue to subscribe to: a queue name, the routing keys to bind it with, and four
 * queue flags. Instances are only made through the nested builder. The builder starts from the
 * defaults below, lets callers change any flag, and then build() copies the current values into a
 * new object whose fields never change after that.
 */
package com.dralevel.common.broker.client.core.uni;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public final class QueueSubscription {

  /**
   * The name and key list are required up front. The validation annotations are only metadata in
   * this code, so a null name or an empty list passes through unchanged.
   */
  public static QueueSubscriptionBuilder builder(@NotNull String queueName,
                                                 @NotEmpty List<String> routingKeys) {
    return new QueueSubscriptionBuilder(queueName, routingKeys);
  }

  public static final class QueueSubscriptionBuilder {
    private final String queueName;
    private final List<String> routingKeys;
    /**
     * Defaults are not auto-deleted, durable, not exclusive and recoverable, so build() with no
     * flag calls gives false, true, false, true.
     */
    private boolean isAutoDeleted = false;
    private boolean isDurable = true;
    private boolean isExclusive = false;
    private boolean isRecoverable = true;

    private QueueSubscriptionBuilder(String queueName, List<String> routingKeys) {
      this.queueName = queueName;
      this.routingKeys = routingKeys;
    }

    public QueueSubscriptionBuilder isAutoDeleted(boolean isAutoDeleted) {
      this.isAutoDeleted = isAutoDeleted;
      return this;
    }

    public QueueSubscriptionBuilder isDurable(boolean isDurable) {
      this.isDurable = isDurable;
      return this;
    }

    public QueueSubscriptionBuilder isExclusive(boolean isExclusive) {
      this.isExclusive = isExclusive;
      return this;
    }

    public QueueSubscriptionBuilder isRecoverable(boolean isRecoverable) {
      this.isRecoverable = isRecoverable;
      return this;
    }

    public QueueSubscription build() {
      return new QueueSubscription(queueName, routingKeys, isAutoDeleted, isDurable, isExclusive, isRecoverable);
    }
  }

  // Common queue params
  private final String queueName;
  /**
   * Holds the caller's list itself, not a copy, so later changes to that list show up in
   * getRoutingKeys().
   */
  private final List<String> routingKeys;
  private final boolean isAutoDeleted;
  private final boolean isDurable;
  private final boolean isExclusive;
  private final boolean isRecoverable;

  private QueueSubscription(@NotNull String queueName,
                            @NotEmpty List<String> routingKeys,
                            boolean isAutoDeleted,
                            boolean isDurable,
                            boolean isExclusive,
                            boolean isRecoverable) {
    this.queueName = queueName;
    this.routingKeys = routingKeys;
    this.isAutoDeleted = isAutoDeleted;
    this.isDurable = isDurable;
    this.isExclusive = isExclusive;
    this.isRecoverable = isRecoverable;
  }

  public String getQueueName() {
    return queueName;
  }

  public List<String> getRoutingKeys() {
    return routingKeys;
  }

  public boolean isAutoDeleted() {
    return isAutoDeleted;
  }

  public boolean isDurable() {
    return isDurable;
  }

  public boolean isExclusive() {
    return isExclusive;
  }

  public boolean isRecoverable() {
    return isRecoverable;
  }
}
