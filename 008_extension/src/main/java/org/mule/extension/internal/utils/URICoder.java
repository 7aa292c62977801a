package org.mule.extension.internal.utils;

import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Percent-encoding of URI text: unreserved characters and the allowed ones stay as they are, every other character is
 * written as the %XX escapes of its UTF-8 bytes.
 */
public class URICoder {

  private URICoder() {}

  public static String encode(String text, Set<Character> allowed) {
    StringBuilder encoded = new StringBuilder();
    text.codePoints().forEach(codePoint -> {
      if (codePoint < 128 && (isUnreserved((char) codePoint) || allowed.contains((char) codePoint))) {
        encoded.append((char) codePoint);
      } else {
        for (byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
          encoded.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
              .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
      }
    });
    return encoded.toString();
  }

  private static boolean isUnreserved(char c) {
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '.' || c == '_'
        || c == '~';
  }
}
