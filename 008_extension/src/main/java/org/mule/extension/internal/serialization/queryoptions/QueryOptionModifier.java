/*
 * Built per request from the listener's serialization parameters, the raw request URI and the
 * parsed UriInfo; apply then changes one entity collection in place. Null parameters leave the
 * collection untouched. The next link is rebuilt from the raw URI text, not from UriInfo, so other
 * query options keep their original encoding and order.
 */
package org.mule.extension.internal.serialization.queryoptions;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.server.api.uri.UriInfo;
import org.mule.extension.api.serialization.SerializationParameters;
import org.mule.extension.internal.utils.URICoder;

/**
 * Applies a listener's serialization parameters to the collection to be written: the total count, and the next link.
 * The next link repeats the request URI with a $skiptoken: the flow's token, or, with a page size, the offset of the
 * next page when this page is full.
 */
public class QueryOptionModifier {

  /**
   * Sub-delimiters kept unescaped in the token, besides the unreserved characters URICoder always
   * keeps. '&', '=', '+', '/' and '?' are not listed, so they are percent-encoded.
   */
  private static final Set<Character> ALLOWED_IN_TOKEN = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      '!', '$', '\'', '(', ')', '*', ',', ';', ':', '@')));

  private final SerializationParameters parameters;
  private final String rawRequestUri;
  private final UriInfo uriInfo;

  private QueryOptionModifier(SerializationParameters parameters, String rawRequestUri, UriInfo uriInfo) {
    this.parameters = parameters;
    this.rawRequestUri = rawRequestUri;
    this.uriInfo = uriInfo;
  }

  public static QueryOptionModifier build(SerializationParameters parameters, String rawRequestUri, UriInfo uriInfo) {
    return new QueryOptionModifier(parameters, rawRequestUri, uriInfo);
  }

  public void apply(EntityCollection entityCollection) {
    if (parameters == null) {
      return;
    }
    if (parameters.getCount() != null) {
      entityCollection.setCount(parameters.getCount());
    }
    String token = parameters.getToken();
    if (token == null && parameters.getPageSize() != null
        && entityCollection.getEntities().size() >= parameters.getPageSize()) {
      // A request without $skiptoken is the first page, at offset 0. With $skiptoken=20 and a page
      // size of 10, a full page gives the token 30. The incoming token must be a decimal integer
      // here, or parseInt throws NumberFormatException.
      int offset = uriInfo.getSkipTokenOption() == null ? 0 : Integer.parseInt(uriInfo.getSkipTokenOption().getValue());
      token = String.valueOf(offset + parameters.getPageSize());
    }
    if (token != null) {
      entityCollection.setNext(URI.create(withSkipToken(token)));
    }
  }

  private String withSkipToken(String token) {
    int question = rawRequestUri.indexOf('?');
    String path = question < 0 ? rawRequestUri : rawRequestUri.substring(0, question);
    // Drops empty segments and any earlier $skiptoken, raw or %24-encoded, so the link carries
    // exactly one: "/People?$top=5&$skiptoken=10" becomes "/People?$top=5&$skiptoken=" plus the
    // new token.
    String query = question < 0 ? "" : Arrays.stream(rawRequestUri.substring(question + 1).split("&"))
        .filter(option -> !option.isEmpty() && !option.startsWith("$skiptoken=") && !option.startsWith("%24skiptoken="))
        .collect(Collectors.joining("&"));
    return path + "?" + (query.isEmpty() ? "" : query + "&") + "$skiptoken=" + URICoder.encode(token, ALLOWED_IN_TOKEN);
  }
}
