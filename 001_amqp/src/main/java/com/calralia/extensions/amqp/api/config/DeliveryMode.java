package com.calralia.extensions.amqp.api.config;

/**
 * Whether the broker keeps a message on disk (PERSISTENT, code 2) or in memory only (NON_PERSISTENT, code 1).
 */
public enum DeliveryMode {

  NON_PERSISTENT(1), PERSISTENT(2);

  private final int code;

  DeliveryMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static DeliveryMode fromCode(int code) {
    for (DeliveryMode mode : values()) {
      if (mode.code == code) {
        return mode;
      }
    }
    throw new IllegalArgumentException("Unknown delivery mode code: " + code);
  }
}
