package org.mule.extension.ldap.internal.util;

/**
 * Helpers for names handed to JNDI.
 */
public class LDAPJNDIUtils {

  private LDAPJNDIUtils() {}

  /**
   * JNDI reads a string name as a composite name, where "/" separates components: a "/" inside a DN is escaped so that
   * the whole DN stays one LDAP name.
   */
  public static String escapeMetaCharacters(String dn) {
    return dn.replace("/", "\\/");
  }
}
