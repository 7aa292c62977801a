/*
 * Static-only mapper from an Olingo request to ODataHttpAttributes; the private constructor
 * prevents instances.
 */
package org.mule.extension.internal.model.builders;

import org.apache.olingo.server.api.ODataRequest;
import org.mule.extension.api.constants.HttpMethod;
import org.mule.extension.api.constants.HttpScheme;
import org.mule.extension.api.routing.ODataHttpAttributes;
import org.mule.runtime.api.util.MultiMap;

/**
 * Builds the HTTP half of a listener's attributes from the OData request.
 */
public class ODataHttpAttributesBuilder {

  private ODataHttpAttributesBuilder() {}

  public static ODataHttpAttributes from(ODataRequest request) {
    MultiMap<String, String> headers = new MultiMap<>();
    // Each value of a repeated header is put separately, so all of them are kept.
    request.getAllHeaders().forEach((name, values) -> values.forEach(value -> headers.put(name, value)));
    String baseUri = request.getRawBaseUri();
    // The scheme is HTTPS only when the base URI starts with "https:" in any case. A null base URI
    // means HTTP.
    HttpScheme scheme = baseUri != null && baseUri.toLowerCase().startsWith("https:") ? HttpScheme.HTTPS : HttpScheme.HTTP;
    // The extension's HttpMethod needs a constant with the same name as Olingo's, or valueOf
    // throws.
    return new ODataHttpAttributes(HttpMethod.valueOf(request.getMethod().name()), scheme, headers,
                                   request.getRawQueryPath(), request.getRawRequestUri(), request.getRawODataPath(),
                                   baseUri);
  }
}
