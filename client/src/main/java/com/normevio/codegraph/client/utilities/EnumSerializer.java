package com.normevio.codegraph.client.utilities;

/**
 * Reads enum constants from the strings the CodeGraph REST service sends.
 */
public final class EnumSerializer {

  private EnumSerializer() {
  }

  /**
   * The constant of the enum whose name matches the value, ignoring case.
   */
  public static <T extends Enum<T>> T getEnumFromString(Class<T> enumClass, String value) {
    for (T enumValue : enumClass.getEnumConstants()) {
      if (enumValue.name().equalsIgnoreCase(value)) {
        return enumValue;
      }
    }
    throw new IllegalArgumentException(value + " is invalid " + enumClass.getSimpleName());
  }
}
