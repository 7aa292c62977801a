/*
 * Treats each resource name as a local file path and reads that file line by line. It returns the
 * text with the path as its location and reports read failures through an exceptionally completed
 * future.
 */
package org.mule.extension.async.apikit.internal.parser;

import amf.core.client.common.remote.Content;
import amf.core.client.platform.resource.ResourceLoader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class EventedZipFileResourceLoader implements ResourceLoader {

  @Override
  public CompletableFuture<Content> fetch(String resource) {
    CompletableFuture<Content> result = new CompletableFuture<>();
    try {
      if (resource == null) {
        result.completeExceptionally(new RuntimeException("Cannot resolve resource null"));
      }
      String fileContent = fileToString(resource);
      result.complete(new Content(fileContent, resource));
    } catch (Exception e) {
      result.completeExceptionally(e);
    }
    return result;
  }

  private String fileToString(String resource) throws IOException {
    StringBuilder content = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new FileReader(resource))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Every line, including the last, ends with the platform line separator, so the output
        // uses CRLF or LF by platform whatever the file's original endings were.
        content.append(line).append(System.lineSeparator());
      }
      return content.toString();
    }
  }
}
