package org.mule.extension.s3.api.model;

/**
 * Enum of HTTP request methods.
 */
public enum HttpMethod {
    /**
     * Unlike AllowedMethods, this set includes PATCH.
     */
    GET, POST, PUT, DELETE, HEAD, PATCH
}
