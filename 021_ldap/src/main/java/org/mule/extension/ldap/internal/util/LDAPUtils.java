package org.mule.extension.ldap.internal.util;

import java.io.IOException;

import org.mule.extension.ldap.internal.model.LDAPSearchControls;
import org.mule.runtime.core.api.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for LDAP Connector.
 *
 */
public class LDAPUtils {

  /**
   * Falls back to "\n" when the line.separator property is unset.
   */
  public static final String NEW_LINE = System.getProperty("line.separator") != null ? System.getProperty("line.separator") : "\n";

  private static final Logger logger = LoggerFactory.getLogger(LDAPUtils.class);

  private LDAPUtils() {
    // Do nothing
  }

  /**
   * Encodes the given bytes into a base 64 String.
   *
   * @param value Value to encode
   * @return The String containing the Base64 encoded value, <code>null</code> if there was an error.
   */
  public static String encodeBase64(byte[] value) {
    try {
      return Base64.encodeBytes(value, Base64.DONT_BREAK_LINES);
    } catch (IOException ex) {
      logger.debug(ex.getMessage(), ex);
      // Callers get null rather than an exception, and the failure is logged only at debug level.
      return null;
    }
  }

  /**
   * Check the given LDAPSearchControls contains the 'dn' (distinguished name) attribute.
   * 
   * @param controls the search controls
   * @return true if the 'dn' attribute is returned
   */
  public static boolean containsDn(LDAPSearchControls controls) {
    // No requested attributes means all are returned, so dn counts as included.
    if (controls.getAttributesToReturn() == null || controls.getAttributesToReturn().length == 0)
      return true;

    // Attribute names compare case-insensitively, so "DN" also matches.
    for (String attribute : controls.getAttributesToReturn())
      if (attribute.equalsIgnoreCase("dn"))
        return true;

    return false;
  }
}
