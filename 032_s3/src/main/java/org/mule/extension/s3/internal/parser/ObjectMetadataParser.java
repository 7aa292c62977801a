/*
 * Converts object metadata in both directions between the connector's parameter group and the
 * SDK's ObjectMetadata. In to(), a field is copied only when it is non-null, and date-time values
 * go through DateUtils on the way. In from(), every field is copied without null checks, except
 * the ongoing-restore flag, which gets a default. The class has no fields, so one instance can be
 * reused for any number of conversions.
 */
package org.mule.extension.s3.internal.parser;

import static java.util.Optional.ofNullable;
import static java.util.function.Predicate.isEqual;

import com.amazonaws.services.s3.model.ObjectMetadata;

import org.mule.extension.s3.api.group.ObjectMetadataParameterGroup;
import org.mule.extension.s3.internal.util.DateUtils;

/**
 * Implementation of {@link ObjectParser} to transform into {@link ObjectMetadata} and from {@link ObjectMetadataParameterGroup}
 */
public class ObjectMetadataParser implements
    ObjectParser<ObjectMetadataParameterGroup, ObjectMetadata> {

  /**
   * Each group field is wrapped in an Optional so that null fields leave the matching
   * ObjectMetadata field untouched instead of writing null into it.
   */
  @Override
  public ObjectMetadata to(ObjectMetadataParameterGroup input) {
    ObjectMetadata metadata = new ObjectMetadata();

    ofNullable(input.getLastModified()).map(DateUtils::toDate).ifPresent(metadata::setLastModified);
    ofNullable(input.getSseAlgorithm()).ifPresent(metadata::setSSEAlgorithm);
    ofNullable(input.getContentMD5()).ifPresent(metadata::setContentMD5);
    // A content length of zero counts as unset and is skipped, the same as null: 0 leaves the
    // length unset, while 512 is copied.
    ofNullable(input.getContentLength()).filter(isEqual(0L).negate()).ifPresent(metadata::setContentLength);
    ofNullable(input.getContentDisposition()).ifPresent(metadata::setContentDisposition);
    ofNullable(input.getUserMetadata()).ifPresent(metadata::setUserMetadata);
    ofNullable(input.getContentType()).ifPresent(metadata::setContentType);
    ofNullable(input.getCacheControl()).ifPresent(metadata::setCacheControl);
    ofNullable(input.getContentEncoding()).ifPresent(metadata::setContentEncoding);
    ofNullable(input.getContentLanguage()).ifPresent(metadata::setContentLanguage);
    ofNullable(input.getExpirationTime()).map(DateUtils::toDate).ifPresent(metadata::setExpirationTime);
    ofNullable(input.getExpirationTimeRuleId()).ifPresent(metadata::setExpirationTimeRuleId);
    ofNullable(input.getHttpExpiresDate()).map(DateUtils::toDate).ifPresent(metadata::setHttpExpiresDate);
    ofNullable(input.isOngoingRestore()).ifPresent(metadata::setOngoingRestore);
    ofNullable(input.isRequesterCharged()).ifPresent(metadata::setRequesterCharged);
    ofNullable(input.getRestoreExpirationTime()).map(DateUtils::toDate).ifPresent(metadata::setRestoreExpirationTime);
    ofNullable(input.getSseCustomerAlgorithm()).ifPresent(metadata::setSSECustomerAlgorithm);
    ofNullable(input.getSseCustomerKeyMd5()).ifPresent(metadata::setSSECustomerKeyMd5);

    return metadata;
  }

  /**
   * The reverse mapping copies every value as it stands, so any nulls in the SDK metadata end up
   * in the group.
   */
  @Override
  public ObjectMetadataParameterGroup from(ObjectMetadata input) {
    ObjectMetadataParameterGroup metadata = new ObjectMetadataParameterGroup();

    metadata.setLastModified(DateUtils.toLocalDateTime(input.getLastModified()));
    metadata.setSseAlgorithm(input.getSSEAlgorithm());
    metadata.setContentMD5(input.getContentMD5());
    metadata.setContentLength(input.getContentLength());
    metadata.setContentDisposition(input.getContentDisposition());
    metadata.setUserMetadata(input.getUserMetadata());
    metadata.setContentType(input.getContentType());
    metadata.setCacheControl(input.getCacheControl());
    metadata.setContentEncoding(input.getContentEncoding());
    metadata.setContentLanguage(input.getContentLanguage());
    metadata.setExpirationTime(DateUtils.toLocalDateTime(input.getExpirationTime()));
    metadata.setExpirationTimeRuleId(input.getExpirationTimeRuleId());
    metadata.setHttpExpiresDate(DateUtils.toLocalDateTime(input.getHttpExpiresDate()));
    // A missing ongoing-restore value becomes false rather than null.
    metadata.setOngoingRestore(ofNullable(input.getOngoingRestore()).orElse(false));
    metadata.setRequesterCharged(input.isRequesterCharged());
    metadata.setRestoreExpirationTime(DateUtils.toLocalDateTime(input.getRestoreExpirationTime()));
    metadata.setSseCustomerAlgorithm(input.getSSECustomerAlgorithm());
    metadata.setSseCustomerKeyMd5(input.getSSECustomerKeyMd5());
    return metadata;
  }

}
