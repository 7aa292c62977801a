package org.mule.extension.redis.internal.utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Encoding helpers shared by the services.
 */
public final class RedisUtils {

  private RedisUtils() {}

  public static byte[] toUTF8Bytes(String value) {
    return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Each channel name is used as a pattern, so wildcards such as "news.*" match several channels.
   */
  public static byte[][] getPatternsFromChannels(List<String> channels) {
    return channels.stream().map(RedisUtils::toUTF8Bytes).toArray(byte[][]::new);
  }
}
