package org.mule.extension.idp.internal.metadata;

/**
 * Output resolver for static output type using files.
 *
 */
public class IDPServiceReviewTaskUpdateOutputResolver extends IDPBaseStaticJsonTypeResolver {

    /**
     * {@inheritDoc}
     */
    @Override
    String getJsonTypeName() {
        // Repeats the class name exactly; keep them in step when renaming.
        return "IDPServiceReviewTaskUpdateOutputResolver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getJsonLocation() {
        // Relative path with no leading slash, under the service responses.
        return "api/response/service/ServiceReviewTaskUpdate.json";
    }
}
