package org.mule.extension.veevavault.internal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.json.api.JsonTypeLoader;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

/**
 * Helpers for expression bindings and for the metadata types described by the JSON schemas in the connector's resources.
 */
public final class VeevaVaultUtils {

  private VeevaVaultUtils() {}

  /**
   * Binds the JSON content as "payload".
   */
  public static BindingContext getBindingContext(InputStream content) {
    return BindingContext.builder()
        .addBinding("payload", new TypedValue<>(content, DataType.builder().type(InputStream.class)
            .mediaType(MediaType.APPLICATION_JSON).build()))
        .build();
  }

  /**
   * Loads the JSON schema at the resource path as a metadata type; the name labels it in the error when it is missing.
   */
  public static MetadataType getMetadataTypeFromResource(String path, String name) {
    try (InputStream schema = VeevaVaultUtils.class.getClassLoader().getResourceAsStream(path)) {
      if (schema == null) {
        throw new IllegalArgumentException("No schema for " + name + " at " + path);
      }
      return new JsonTypeLoader(new String(schema.readAllBytes(), StandardCharsets.UTF_8)).load(null)
          .orElseThrow(() -> new IllegalArgumentException("The schema for " + name + " has no type"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
