package org.mule.extension.idp.internal.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.json.api.JsonTypeLoader;
import org.mule.runtime.api.metadata.resolving.OutputStaticTypeResolver;

/**
 * Base of the static output resolvers: the type is the JSON schema at getJsonLocation() on the classpath, and the
 * resolver is named by getJsonTypeName().
 */
public abstract class IDPBaseStaticJsonTypeResolver extends OutputStaticTypeResolver {

    abstract String getJsonTypeName();

    abstract String getJsonLocation();

    @Override
    public MetadataType getStaticMetadata() {
        try (InputStream schema = getClass().getClassLoader().getResourceAsStream(getJsonLocation())) {
            if (schema == null) {
                throw new IllegalStateException("Schema " + getJsonLocation() + " not found");
            }
            return new JsonTypeLoader(new String(schema.readAllBytes(), StandardCharsets.UTF_8)).load(null).get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getResolverName() {
        return getJsonTypeName();
    }
}
