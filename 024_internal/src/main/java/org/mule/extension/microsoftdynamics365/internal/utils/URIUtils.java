package org.mule.extension.microsoftdynamics365.internal.utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Turns an address as a user writes it (spaces and quotes in a $filter, say) into a URI, quoting the characters a URI
 * may not hold and keeping the others, such as ' ( ) $ = and &amp;.
 */
public class URIUtils {

  private URIUtils() {}

  public static URI getURI(String uri) {
    try {
      return encodeQuery(uri);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public static URI encodeQuery(String uri) throws URISyntaxException {
    try {
      URL url = new URL(uri);
      return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
                     url.getRef());
    } catch (MalformedURLException e) {
      throw new URISyntaxException(uri, e.getMessage());
    }
  }
}
