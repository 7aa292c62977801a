/*
 * Loads a WSDL or schema document as bytes by trying sources in a fixed order. Locations starting
 * with http go over HTTP, file: URIs and existing file-system paths are read from disk, and
 * anything else comes from the classpath. Every failure surfaces as
 * ValidatorInitializationException, including a non-200 status and a missing resource.
 */
package org.mule.extension.soap.internal.transport;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import org.mule.extension.soap.api.exception.ValidatorInitializationException;

/**
 * Reads http(s) locations with a plain HTTP GET (with the Basic token when there is one), file: URLs and paths from
 * the file system, and anything else from the classpath.
 */
public class GlobalResourceLocator implements WsdlResourceLocator {

  /**
   * When present, the token is sent as Basic plus the token in the Authorization header, and only
   * on the HTTP branch.
   */
  private final Optional<String> basicAuthToken;

  public GlobalResourceLocator(Optional<String> basicAuthToken) {
    this.basicAuthToken = basicAuthToken;
  }

  @Override
  public byte[] getWsdl(String location) {
    try {
      // A plain startsWith check, so both http and https URLs take this branch. A new HttpClient
      // is built for every call.
      if (location.startsWith("http")) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(location)).GET();
        basicAuthToken.ifPresent(token -> request.header("Authorization", "Basic " + token));
        HttpResponse<byte[]> response =
            HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Only status 200 counts as success. The default client does not follow redirects, so a
        // 3xx answer throws with its code in the message.
        if (response.statusCode() != 200) {
          throw new ValidatorInitializationException("Error fetching " + location + ": HTTP status " + response.statusCode());
        }
        return response.body();
      }
      if (location.startsWith("file:")) {
        return Files.readAllBytes(Paths.get(URI.create(location)));
      }
      // A path that is not a regular file falls through to the classpath lookup instead of failing
      // here.
      if (Files.isRegularFile(Paths.get(location))) {
        return Files.readAllBytes(Paths.get(location));
      }
      // The lookup uses this class's class loader. A missing resource throws instead of returning
      // null.
      try (InputStream resource = getClass().getClassLoader().getResourceAsStream(location)) {
        if (resource == null) {
          throw new ValidatorInitializationException("WSDL resource not found: " + location);
        }
        return resource.readAllBytes();
      }
    } catch (IOException e) {
      throw new ValidatorInitializationException("Error fetching " + location, e);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the exception is wrapped, so code further up can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new ValidatorInitializationException("Interrupted fetching " + location, e);
    }
  }
}
