package org.mule.extension.salesforce.internal.service.util;

import java.net.URI;

/**
 * Parts of a URI given as text.
 */
public final class URIUtil {

  private URIUtil() {}

  /**
   * The last segment of the URI's path ("a/b/c.wsdl" gives "c.wsdl"); empty when the path ends with "/".
   */
  public static String getName(String uri) {
    String path = getPath(uri);
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * The path of the URI, without query or fragment.
   */
  public static String getPath(String uri) {
    String path = URI.create(uri.replace(" ", "%20")).getPath();
    return path == null ? "" : path;
  }
}
