/*
 * Fetches a document by running the HTTP connector's request operation through the
 * ExtensionsClient. The call uses the named requester config, GET, the location as URL and, when a
 * token exists, a Basic Authorization header. The output is unwrapped from any TypedValue and
 * turned into bytes.
 */
package org.mule.extension.soap.internal.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.extension.soap.api.exception.ValidatorInitializationException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Fetches http(s) locations through the application's HTTP requester configuration named requesterConfig.
 */
public class HttpResourceLocator implements WsdlResourceLocator {

  private final String requesterConfig;
  private final ExtensionsClient extensionsClient;
  private final Optional<String> basicAuthToken;

  public HttpResourceLocator(String requesterConfig, ExtensionsClient extensionsClient, Optional<String> basicAuthToken) {
    this.requesterConfig = requesterConfig;
    this.extensionsClient = extensionsClient;
    this.basicAuthToken = basicAuthToken;
  }

  @Override
  public byte[] getWsdl(String location) {
    // Keys are the parameter names of the HTTP request operation. The headers entry is added only
    // when a token is present.
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("config-ref", requesterConfig);
    parameters.put("method", "GET");
    parameters.put("url", location);
    basicAuthToken.ifPresent(token -> parameters.put("headers", Map.of("Authorization", "Basic " + token)));
    Result<Object, Object> result = extensionsClient.execute("HTTP", "request", parameters);
    Object output = TypedValue.unwrap(result.getOutput());
    try {
      if (output instanceof InputStream) {
        try (InputStream stream = (InputStream) output) {
          return stream.readAllBytes();
        }
      }
      // A stream is read fully and then closed, and a byte array passes through as is. Any other
      // output becomes the bytes of its String.valueOf form in the platform default charset.
      return output instanceof byte[] ? (byte[]) output : String.valueOf(output).getBytes();
    } catch (IOException e) {
      throw new ValidatorInitializationException("Error fetching " + location + " with " + requesterConfig, e);
    }
  }
}
