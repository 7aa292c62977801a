package org.mule.extension.salesforce.internal.service.transport.transformer;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLEncoder;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Writes a map as an application/x-www-form-urlencoded body: name=value pairs, URL-encoded in UTF-8, joined by "&".
 */
public class MapToURLEncodedNameValuePairsTransformer implements Transformer<Map<String, Object>, String> {

  @Override
  public String transform(Map<String, Object> element) {
    return element.entrySet().stream()
        .map(entry -> URLEncoder.encode(entry.getKey(), UTF_8) + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), UTF_8))
        .collect(Collectors.joining("&"));
  }
}
