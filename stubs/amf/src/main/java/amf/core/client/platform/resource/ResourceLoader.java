package amf.core.client.platform.resource;

import java.util.concurrent.CompletableFuture;

import amf.core.client.common.remote.Content;

/** Stand-in for the model library's resource loader: fetches a spec file and the files it references. */
public interface ResourceLoader {

  CompletableFuture<Content> fetch(String resource);

  default boolean accepts(String resource) {
    return true;
  }
}
