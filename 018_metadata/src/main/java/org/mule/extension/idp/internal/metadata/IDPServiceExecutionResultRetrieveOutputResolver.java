package org.mule.extension.idp.internal.metadata;

/**
 * Output resolver for static output type using files.
 *
 */
public class IDPServiceExecutionResultRetrieveOutputResolver extends IDPBaseStaticJsonTypeResolver {

    /**
     * {@inheritDoc}
     */
    @Override
    String getJsonTypeName() {
        // Repeats the class name exactly; keep them in step when renaming.
        return "IDPServiceExecutionResultRetrieveOutputResolver";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getJsonLocation() {
        // Relative path with no leading slash, under the service responses folder.
        return "api/response/service/ServiceExecutionResultRetrieve.json";
    }
}
