/*
 * Whether a schedule execution succeeded or failed.
 */
package com.dralevel.common.enums;

public enum ExecutionResult {

  SUCCESS,
  FAILURE

}
