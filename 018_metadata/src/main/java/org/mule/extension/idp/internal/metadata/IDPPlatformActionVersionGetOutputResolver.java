package org.mule.extension.idp.internal.metadata;

/**
 * Output resolver for static output type using files.
 *
 */
public class IDPPlatformActionVersionGetOutputResolver extends IDPBaseStaticJsonTypeResolver {

    /**
     * {@inheritDoc}
     */
    @Override
    String getJsonTypeName() {
        // Repeats the class name exactly; keep them in step when renaming.
        return "IDPPlatformActionVersionGetOutputResolver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getJsonLocation() {
        // Relative path with no leading slash, under the platform responses.
        return "api/response/platform/PlatformActionVersionGet.json";
    }
}
