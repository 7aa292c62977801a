package org.mule.extension.s3.api.model;

/**
 * HTTP methods that can be allowed by a Cross-Origin Resource Sharing (CORS) rule.
 * When a request is issued against an S3 resource, the server
 * will respond with information on whether it can be accessed
 * from JavaScript embedded on another webpage, and if so, on
 * what domains it is accessible from.
 */

public enum AllowedMethods {
    /** An HTTP GET method request specified in an allowed origin.  */
    GET,
    /** An HTTP PUT method request specified in an allowed origin. */
    PUT,
    /** An HTTP HEAD method request specified in an allowed origin. */
    HEAD,
    /** An HTTP POST method request specified in an allowed origin. */
    POST,
    /** An HTTP DELETE method request specified in an allowed origin. */
    DELETE
}
