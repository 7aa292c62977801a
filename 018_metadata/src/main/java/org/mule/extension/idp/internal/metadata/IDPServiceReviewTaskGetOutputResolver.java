package org.mule.extension.idp.internal.metadata;

/**
 * Output resolver for static output type using files.
 *
 */
public class IDPServiceReviewTaskGetOutputResolver extends IDPBaseStaticJsonTypeResolver {

    /**
     * {@inheritDoc}
     */
    @Override
    String getJsonTypeName() {
        // Repeats the class name exactly; keep them in step when renaming.
        return "IDPServiceReviewTaskGetOutputResolver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getJsonLocation() {
        // Relative path with no leading slash, under the service responses.
        return "api/response/service/ServiceReviewTaskGet.json";
    }
}
