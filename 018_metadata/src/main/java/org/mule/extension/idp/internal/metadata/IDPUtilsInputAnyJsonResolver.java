/*
 * Gives the inherited JSON input resolver a generic schema at the top of the api folder, so inputs
 * using it take a loosely typed JSON value.
 */
package org.mule.extension.idp.internal.metadata;

import com.garletia.connectivity.rest.commons.api.datasense.metadata.input.JsonInputMetadataResolver;

/**
 * Input resolver for dynamic input type using files.
 *
 */
public class IDPUtilsInputAnyJsonResolver extends JsonInputMetadataResolver {

    @Override
    public String getSchemaPath() {
        return "api/GenericAny.json";
    }

    @Override
    public String getCategoryName() {
        return "idp-any-json-input-type-resolver";
    }

    @Override
    public String getResolverName() {
        // The runtime class name keeps this resolver's name distinct from the other JSON input
        // resolvers.
        return this.getClass().getName();
    }
}
