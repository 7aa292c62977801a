package org.mule.extension.soap.internal.util;

/**
 * XML naming helpers.
 */
public class XmlUtils {

  /**
   * A qualified name written as "{namespace}localName", or the local name alone when there is no namespace.
   */
  public static String qNameString(String namespace, String localName) {
    return namespace == null || namespace.isEmpty() ? localName : "{" + namespace + "}" + localName;
  }
}
