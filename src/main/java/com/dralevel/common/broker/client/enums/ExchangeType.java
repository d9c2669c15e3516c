/*
 * Fixed set of five exchange categories with no behavior attached.
 */
package com.dralevel.common.broker.client.enums;

public enum ExchangeType {

  SERVICE,
  EVENT,
  UPDATE,
  REQUEST,
  RESPONSE

}
