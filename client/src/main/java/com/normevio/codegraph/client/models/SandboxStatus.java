/*
 * Two-state sandbox status. JSON reading is handed to EnumSerializer, and its text form is the
 * plain constant name.
 */
package com.normevio.codegraph.client.models;

import com.normevio.codegraph.client.utilities.EnumSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;

public enum SandboxStatus {
  ACTIVE, INACTIVE;

  @JsonCreator
  public static SandboxStatus fromValue(String value) {
    return EnumSerializer.getEnumFromString(SandboxStatus.class, value);
  }

  @Override
  public String toString() {
    return name();
  }
}
