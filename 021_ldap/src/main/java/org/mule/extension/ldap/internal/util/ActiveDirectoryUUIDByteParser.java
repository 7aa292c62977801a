package org.mule.extension.ldap.internal.util;

/**
 * Turns Active Directory's binary objectGUID and objectSid values into their usual text forms.
 */
public class ActiveDirectoryUUIDByteParser {

  private ActiveDirectoryUUIDByteParser() {}

  /**
   * A 16-byte GUID as "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx": the first three groups are stored little-endian.
   */
  public static String parseGUID(byte[] guid) {
    int[] order = {3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15};
    StringBuilder text = new StringBuilder();
    for (int index : order) {
      if (index < 0) {
        text.append('-');
      } else {
        text.append(String.format("%02x", guid[index] & 0xFF));
      }
    }
    return text.toString();
  }

  /**
   * A binary SID as "S-revision-authority-subauthority...": a 48-bit big-endian authority, then 32-bit little-endian
   * sub-authorities.
   */
  public static String parseSID(byte[] sid) {
    StringBuilder text = new StringBuilder("S-").append(sid[0] & 0xFF);
    int count = sid[1] & 0xFF;
    long authority = 0;
    for (int i = 2; i <= 7; i++) {
      authority = (authority << 8) | (sid[i] & 0xFF);
    }
    text.append('-').append(authority);
    for (int i = 0; i < count; i++) {
      int offset = 8 + i * 4;
      long subAuthority = (sid[offset] & 0xFFL) | (sid[offset + 1] & 0xFFL) << 8 | (sid[offset + 2] & 0xFFL) << 16
          | (sid[offset + 3] & 0xFFL) << 24;
      text.append('-').append(subAuthority);
    }
    return text.toString();
  }
}
