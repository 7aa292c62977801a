/*
 * Resolves resources for the AMF parser through the context class loader, reading each one fully
 * as UTF-8 text. Names that already start with resource:: are looked up as given. Any other name
 * is treated as relative and prefixed with the main file's path up to its last colon. Failures,
 * including a null name or a resource that cannot be found, come back as an exceptionally
 * completed future instead of being thrown.
 */
package org.mule.extension.async.apikit.internal.parser;

import amf.core.client.common.remote.Content;
import amf.core.client.platform.resource.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;

public class APISyncResourceLoader implements ResourceLoader {

  private final String rootResource;
  private static final String API_SYNC_PROTOCOL = "resource::";

  public APISyncResourceLoader(String mainFile) {
    // Keeps everything through the last colon, so mainFile a:b:c:api.yaml gives a:b:c:, and the
    // relative name schema.json then resolves to a:b:c:schema.json.
    this.rootResource = mainFile.substring(0, mainFile.lastIndexOf(":") + 1);
  }

  @Override
  public CompletableFuture<Content> fetch(String resource) {
    CompletableFuture<Content> result = new CompletableFuture<>();
    try {
      if (resource == null) {
        result.completeExceptionally(new RuntimeException("Cannot resolve resource null"));
        return result;
      }
      String apiSyncResource = toApiSyncResource(resource);

      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      URL resourceUrl = classLoader.getResource(apiSyncResource);
      String fileContent;
      try (InputStream inputStream = resourceUrl.openConnection().getInputStream()) {
        fileContent = fileToString(inputStream);
      }
      result.complete(new Content(fileContent, resourceUrl.toString()));
    } catch (Exception e) {
      result.completeExceptionally(e);
    }
    return result;
  }


  private String fileToString(InputStream inputStream) {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Reads in 1 KB chunks until end of stream. The bytes are decoded only at the end, so a
    // multi-byte character split across chunks stays intact.
    byte[] data = new byte[1024];
    int nRead;
    try {
      while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
        buffer.write(data, 0, nRead);
      }
      buffer.flush();

      byte[] byteArray = buffer.toByteArray();
      return new String(byteArray, StandardCharsets.UTF_8);

    } catch (IOException e) {
      throw new AsyncApiModuleException(e);
    }
  }


  private String toApiSyncResource(String resource) {
    if (isAPISync(resource)) {
      return resource;
    }
    return rootResource + resource;
  }

  private boolean isAPISync(String path) {
    return path.startsWith(API_SYNC_PROTOCOL);
  }

}
