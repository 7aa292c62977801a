/*
 * Describes the reviewers-update request body by giving the inherited JSON input resolver a schema
 * path under the request folder, a category name and a resolver name.
 */
package org.mule.extension.idp.internal.metadata;

import com.garletia.connectivity.rest.commons.api.datasense.metadata.input.JsonInputMetadataResolver;

/**
 * Input resolver for dynamic input type using files.
 *
 */
public class IDPPlatformActionReviewersUpdateInputResolver extends JsonInputMetadataResolver {

    @Override
    public String getSchemaPath() {
        return "api/request/platform/PlatformActionReviewersUpdate.json";
    }

    @Override
    public String getCategoryName() {
        return "idp-platform-action-reviewers-update-type-resolver";
    }

    @Override
    public String getResolverName() {
        // The runtime class name, not a literal, keeps each resolver's name distinct even when
        // this body is copied into another subclass.
        return this.getClass().getName();
    }
}
