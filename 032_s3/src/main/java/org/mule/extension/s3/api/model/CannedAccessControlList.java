package org.mule.extension.s3.api.model;

/**
 * Each constant carries two spellings: a header-style name such as "PublicRead" and a value form
 * such as "public-read".
 */
public enum CannedAccessControlList {
    /**
     * Owner gets `FULL_CONTROL`. No one Else has access rights. This is the
     * default access policy for buckets and objects.
     */

    PRIVATE("Private", "private"),
    /**
     * Owner gets `FULL_CONTROL`. The `AllUsers` group gets `READ` access.
     */
    PUBLIC_READ("PublicRead", "public-read"),
    /**
     * Owner gets `FULL_CONTROL`. The `AllUsers` group gets `READ` and
     * `WRITE` access.
     */
    PUBLIC_READ_WRITE("PublicReadWrite", "public-read-write"),
    /**
     * Owner gets `FULL_CONTROL`. The `AuthenticatedUsers` group gets
     * `READ` access.
     */
    AUTHENTICATED_READ("AuthenticatedRead", "authenticated-read"),
    /**
     * The `LogDelivery` group gets `WRITE` and `READ_ACP` permissions on
     * the bucket for the purpose of putting S3 access log objects into the
     * bucket.
     */
    LOG_DELIVERY_WRITE("LogDeliveryWrite", "log-delivery-write"),
    /**
     * Object owner gets `FULL_CONTROL`. Bucket owner gets `READ` access.
     */
    BUCKET_OWNER_READ("BucketOwnerRead", "bucket-owner-read"),
    /**
     * Both the object owner and the bucket owner gets `FULL_CONTROL` over
     * the object.
     */
    BUCKET_OWNER_FULL_CONTROL("BucketOwnerFullControl", "bucket-owner-full-control");

    private final String cannedAclHeader;

    private final String cannedAclValue;

    CannedAccessControlList(String cannedAclHeader, String cannedAclValue) {
        this.cannedAclHeader = cannedAclHeader;
        this.cannedAclValue = cannedAclValue;
    }

    /**
     * Returns the canned ACL header
     * @return the canned ACL header
     */
    @Override
    public String toString() {
        // Returns the header-style name rather than the constant name: PUBLIC_READ gives
        // "PublicRead". As a result, valueOf(toString()) throws IllegalArgumentException.
        return cannedAclHeader;
    }

    /**
     * Returns the canned ACL value
     * @return the canned ACL value
     */
    public String toValue() {
        // Returns the hyphenated form: BUCKET_OWNER_READ gives "bucket-owner-read".
        return cannedAclValue;
    }

}
