/*
 * Exposes one UnifiedHandler holding an implementor's handlers and queue subscriptions.
 */
package com.dralevel.common.broker.client.core.uni;

public interface UnifiedMessageHandler {

  UnifiedHandler getHandler();

}
