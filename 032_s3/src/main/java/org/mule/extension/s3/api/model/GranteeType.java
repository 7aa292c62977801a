package org.mule.extension.s3.api.model;

/**
 * Type of grantee.
 */

public enum GranteeType {
    /** Enumeration element for canonical user ID based grantees. */
    ID,
    /** Enumeration element for Amazon customer email grantees. */
    EMAIL_ADDRESS,
    /** Enumeration element for predefined S3 group grantees. */
    URI
}
