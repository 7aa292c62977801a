package org.mule.extension.microsoftdynamics365.internal.utils.rest;

/**
 * HTTP methods for REST calls; reordering constants changes their ordinal values.
 */
public enum RequestType
{
    /**
     * GET means retrieve whatever information
     */
    GET,
    /**
     * POST means create a resource
     */
    POST,
    /**
     * PUT means update a resource
     */
    PUT,
    /**
     * DELETE means delete a resource
     */
    DELETE;
}
