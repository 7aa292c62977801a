package com.garletia.connectivity.rest.commons.api.datasense.metadata.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.json.api.JsonTypeLoader;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/** Stand-in for the maker's REST commons input resolver: the type of a JSON schema read from the classpath. */
public abstract class JsonInputMetadataResolver implements InputTypeResolver<Object> {

  public abstract String getSchemaPath();

  @Override
  public abstract String getCategoryName();

  @Override
  public abstract String getResolverName();

  @Override
  public MetadataType getInputMetadata(MetadataContext context, Object key) throws MetadataResolvingException {
    try (InputStream schema = getClass().getClassLoader().getResourceAsStream(getSchemaPath())) {
      if (schema == null) {
        throw new MetadataResolvingException("Schema " + getSchemaPath() + " not found", FailureCode.RESOURCE_UNAVAILABLE);
      }
      return new JsonTypeLoader(new String(schema.readAllBytes(), StandardCharsets.UTF_8)).load(null).get();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
