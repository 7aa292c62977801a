/*
 * Converts between the AWS SDK's S3 model objects and the connector's own API model types, in both
 * directions, through static methods only. Methods named wrap (and the transform overloads) build
 * connector objects from SDK objects, while methods named unwrap build SDK objects from connector
 * input. Enum values cross by name: connector enums are looked up with valueOf on the SDK value's
 * name or string form, and SDK enums are parsed from the connector value's name or string form.
 * Dates pass through DateUtils, turning SDK Date values into LocalDateTime and back. No state is
 * kept, so calls may be made in any order.
 */
package org.mule.extension.s3.internal.operation;

import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.BucketNotificationConfiguration;
import com.amazonaws.services.s3.model.BucketWebsiteConfiguration;
import com.amazonaws.services.s3.model.CORSRule;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.EmailAddressGrantee;
import com.amazonaws.services.s3.model.Grantee;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.NotificationConfiguration;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.RoutingRuleCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.extension.s3.api.attributes.AccessControlListAttributes;
import org.mule.extension.s3.api.model.AllowedMethods;
import org.mule.extension.s3.api.model.BLCRule;
import org.mule.extension.s3.api.model.Bucket;
import org.mule.extension.s3.api.model.CompleteMultipartUploadResult;
import org.mule.extension.s3.api.model.CopyPartResult;
import org.mule.extension.s3.api.model.Grant;
import org.mule.extension.s3.api.model.GranteeType;
import org.mule.extension.s3.api.model.GroupUri;
import org.mule.extension.s3.api.model.MultipartUpload;
import org.mule.extension.s3.api.model.MultipartUploadListing;
import org.mule.extension.s3.api.model.NoncurrentVersionTransition;
import org.mule.extension.s3.api.model.Owner;
import org.mule.extension.s3.api.model.PartListing;
import org.mule.extension.s3.api.model.PartSummary;
import org.mule.extension.s3.api.model.RedirectRule;
import org.mule.extension.s3.api.model.RoutingRule;
import org.mule.extension.s3.api.model.S3ObjectSummary;
import org.mule.extension.s3.api.model.S3VersionSummary;
import org.mule.extension.s3.api.model.StorageClass;
import org.mule.extension.s3.api.model.TopicConfiguration;
import org.mule.extension.s3.api.model.Transition;
import org.mule.extension.s3.api.model.UploadPartResult;
import org.mule.extension.s3.internal.util.DateUtils;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Factory to transform AWS S3 Java SDK objects in Mule generated objects and vise versa
 */
@Deprecated
public class S3ModelFactory {

  /**
   * A private constructor stops callers from creating instances, since every method here is
   * static.
   */
  private S3ModelFactory() {}

  /**
   * Copies the bucket name and converts the creation date through DateUtils. The result always
   * receives a non-null Owner, which stays empty when the SDK bucket has no owner, so callers can
   * read getOwner() without checking for null.
   */
  public static Bucket wrapBucket(com.amazonaws.services.s3.model.Bucket bucket) {
    Bucket result = new Bucket();
    result.setName(bucket.getName());
    result.setCreationDate(DateUtils.toLocalDateTime(bucket.getCreationDate()));
    result.setOwner(new Owner());
    if (bucket.getOwner() != null) {
      result.getOwner().setId(bucket.getOwner().getId());
      result.getOwner().setDisplayName(bucket.getOwner().getDisplayName());
    }
    return result;
  }

  /**
   * Builds an SDK ACL from a connector owner and grant list. A null owner leaves the ACL owner
   * unset, and a null list yields an ACL with no grants.
   */
  public static AccessControlList unwrapAccessControlList(Owner owner, List<Grant> grants) {
    AccessControlList accessControlList = new AccessControlList();
    if (owner != null) {
      accessControlList.setOwner(new com.amazonaws.services.s3.model.Owner(owner.getId(), owner.getDisplayName()));
    }
    if (grants != null) {
      for (Grant grant : grants) {
        Grantee grantee;
        // The switch runs on the connector GranteeType, and the grantee type selects the SDK
        // grantee class: ID gives a canonical grantee that carries the display name, and
        // EMAIL_ADDRESS gives an email grantee.
        switch (grant.getGrantee().getTypeIdentifier()) {
          case ID:
            CanonicalGrantee canonicalGrantee = new CanonicalGrantee(grant.getGrantee().getIdentifier());
            canonicalGrantee.setDisplayName(grant.getGrantee().getDisplayName());
            grantee = canonicalGrantee;
            break;
          case EMAIL_ADDRESS:
            grantee = new EmailAddressGrantee(grant.getGrantee().getIdentifier());
            break;
          default:
            // Every type other than ID and EMAIL_ADDRESS reaches this branch and is treated as a
            // group, resolved from the URI string held in the grant's GroupUri, so the identifier
            // field is not read here.
            grantee = GroupGrantee.parseGroupGrantee(grant.getGrantee().getGroupUri().getGroupUri());
            break;
        }
        // The permission crosses over by its toString form, which the SDK parses back into its own
        // Permission enum; one grantPermission call is made per input grant.
        accessControlList.grantPermission(grantee, Permission.parsePermission(grant.getPermission().toString()));
      }
    }
    return accessControlList;
  }

  /**
   * Turns an SDK ACL into a Result whose output is the grant list and whose attributes carry the
   * owner. When the ACL has no owner, no attributes are set on the builder, so the Result has
   * none.
   */
  public static Result<List<Grant>, AccessControlListAttributes> wrapAccessControlList(AccessControlList objectAcl) {
    Result.Builder<List<Grant>, AccessControlListAttributes> builder = Result.builder();
    if (objectAcl.getOwner() != null) {
      Owner owner = new Owner();
      owner.setId(objectAcl.getOwner().getId());
      owner.setDisplayName(objectAcl.getOwner().getDisplayName());
      builder.attributes(new AccessControlListAttributes(owner));
    }
    List<Grant> grants = new ArrayList<>();
    if (objectAcl.getGrantsAsList() != null) {
      for (com.amazonaws.services.s3.model.Grant grant : objectAcl.getGrantsAsList()) {
        org.mule.extension.s3.api.model.Grantee grantee = new org.mule.extension.s3.api.model.Grantee();
        grantee.getIdentifier();
        // The SDK reports the grantee kind as a string: id, emailAddress and uri map to the three
        // GranteeType values, and any other string throws UnsupportedOperationException, which
        // aborts the whole conversion.
        switch (grant.getGrantee().getTypeIdentifier()) {
          case "id":
            grantee.setTypeIdentifier(GranteeType.ID);
            // An id grantee is cast to CanonicalGrantee only to read its display name; the other
            // kinds carry no display name in the connector grantee.
            grantee.setDisplayName(CanonicalGrantee.class.cast(grant.getGrantee()).getDisplayName());
            break;
          case "emailAddress":
            grantee.setTypeIdentifier(GranteeType.EMAIL_ADDRESS);
            break;
          case "uri":
            grantee.setTypeIdentifier(GranteeType.URI);
            // A uri grantee is a GroupGrantee enum constant, and its constant name is looked up in
            // GroupUri, so valueOf throws IllegalArgumentException if GroupUri lacks a constant of
            // that name.
            grantee.setGroupUri(GroupUri.valueOf(GroupGrantee.class.cast(grant.getGrantee()).name()));
            break;
          default:
            throw new UnsupportedOperationException();
        }
        // The raw identifier is copied for every grantee kind, after the type-specific fields have
        // been set.
        grantee.setIdentifier(grant.getGrantee().getIdentifier());
        // valueOf on the SDK permission's string form needs a connector Permission constant of
        // exactly that name, otherwise it throws IllegalArgumentException.
        org.mule.extension.s3.api.model.Permission permission =
            org.mule.extension.s3.api.model.Permission.valueOf(grant.getPermission().toString());
        Grant parsedGrant = new Grant();
        parsedGrant.setGrantee(grantee);
        parsedGrant.setPermission(permission);
        grants.add(parsedGrant);
      }
    }
    // The output list is never null; it is empty when the ACL has no grants.
    return builder.output(grants).build();
  }


  /**
   * Maps each SDK CORS rule field by field into a new connector rule, keeping the input order. The
   * rules argument must be non-null, because its size is read to size the result.
   */
  public static List<org.mule.extension.s3.api.model.CORSRule> wrapBucketCrossOriginConfigurationRules(final List<CORSRule> rules) {
    List<org.mule.extension.s3.api.model.CORSRule> corsRules = new ArrayList<>(rules.size());
    for (CORSRule rule : rules) {
      org.mule.extension.s3.api.model.CORSRule corsRule = new org.mule.extension.s3.api.model.CORSRule();
      corsRule.setId(rule.getId());
      corsRule.setMaxAgeSeconds(rule.getMaxAgeSeconds());
      corsRule.setAllowedHeaders(rule.getAllowedHeaders());
      corsRule.setAllowedOrigins(rule.getAllowedOrigins());
      corsRule.setExposedHeaders(rule.getExposedHeaders());
      // A null allowed-methods list leaves the connector rule's methods unset instead of setting
      // an empty list.
      if (rule.getAllowedMethods() != null) {
        List<AllowedMethods> allowedMethods = new ArrayList<>(rule.getAllowedMethods().size());
        for (CORSRule.AllowedMethods allowedMethod : rule.getAllowedMethods()) {
          // Each method converts by enum constant name, so valueOf throws IllegalArgumentException
          // for a name missing from AllowedMethods.
          allowedMethods.add(AllowedMethods.valueOf(allowedMethod.name()));
        }
        corsRule.setAllowedMethods(allowedMethods);
      }
      corsRules.add(corsRule);
    }
    return corsRules;
  }

  /**
   * Mirrors the CORS wrap above, copying the same fields into new SDK rules; the input list must
   * be non-null, since its size is read first.
   */
  public static List<CORSRule> unwrapBucketCrossOriginConfigurationRules(final List<org.mule.extension.s3.api.model.CORSRule> crossOriginConfigurationRules) {
    List<CORSRule> corsRules = new ArrayList<>(crossOriginConfigurationRules.size());
    for (org.mule.extension.s3.api.model.CORSRule rule : crossOriginConfigurationRules) {
      CORSRule corsRule = new CORSRule();
      corsRule.setId(rule.getId());
      corsRule.setMaxAgeSeconds(rule.getMaxAgeSeconds());
      corsRule.setAllowedHeaders(rule.getAllowedHeaders());
      corsRule.setAllowedOrigins(rule.getAllowedOrigins());
      corsRule.setExposedHeaders(rule.getExposedHeaders());
      if (rule.getAllowedMethods() != null) {
        List<CORSRule.AllowedMethods> allowedMethods = new ArrayList<>(rule.getAllowedMethods().size());
        for (AllowedMethods allowedMethod : rule.getAllowedMethods()) {
          // The SDK constant is found with fromValue on the connector constant's name, so the
          // lookup depends on the SDK accepting that name as a value.
          allowedMethods.add(CORSRule.AllowedMethods.fromValue(allowedMethod.name()));
        }
        corsRule.setAllowedMethods(allowedMethods);
      }
      corsRules.add(corsRule);
    }
    return corsRules;
  }

  /**
   * Copies each SDK lifecycle rule, converting the expiration date through DateUtils. The one
   * transition and the one noncurrent-version transition are copied only when present, and each
   * storage class is mapped by its string form into the connector StorageClass enum.
   */
  public static List<BLCRule> wrapBucketLifecycleRules(final List<BucketLifecycleConfiguration.Rule> rules) {
    List<BLCRule> blcRules = new ArrayList<>(rules.size());
    for (BucketLifecycleConfiguration.Rule rule : rules) {
      BLCRule blcRule = new BLCRule();
      blcRule.setId(rule.getId());
      blcRule.setPrefix(rule.getPrefix());
      blcRule.setStatus(rule.getStatus());
      blcRule.setExpirationDate(DateUtils.toLocalDateTime(rule.getExpirationDate()));
      blcRule.setExpirationInDays(rule.getExpirationInDays());
      blcRule.setNoncurrentVersionExpirationInDays(rule.getNoncurrentVersionExpirationInDays());
      BucketLifecycleConfiguration.Transition transition = rule.getTransition();
      if (transition != null) {
        Transition newTransition = new Transition();
        newTransition.setDate(DateUtils.toLocalDateTime(transition.getDate()));
        newTransition.setDays(transition.getDays());
        // valueOf on the SDK storage class string throws IllegalArgumentException when
        // StorageClass has no constant of that name, which fails the whole list.
        newTransition.setStorageClass(StorageClass.valueOf(transition.getStorageClass().toString()));
        blcRule.setTransition(newTransition);
      }
      BucketLifecycleConfiguration.NoncurrentVersionTransition noncurrentVersionTransition =
          rule.getNoncurrentVersionTransition();
      // The noncurrent-version transition carries only days and a storage class, with no date, so
      // only those two fields are copied.
      if (noncurrentVersionTransition != null) {
        NoncurrentVersionTransition versionTransition = new NoncurrentVersionTransition();
        versionTransition.setDays(noncurrentVersionTransition.getDays());
        versionTransition.setStorageClass(StorageClass.valueOf(noncurrentVersionTransition.getStorageClass().toString()));
        blcRule.setNoncurrentVersionTransition(versionTransition);
      }
      blcRules.add(blcRule);
    }
    return blcRules;
  }

  /**
   * Reverses wrapBucketLifecycleRules: LocalDateTime values go back to Date through DateUtils, and
   * storage classes go back through the SDK fromValue lookup. The input list must be non-null.
   */
  public static List<BucketLifecycleConfiguration.Rule> unwrapBucketLifecycleConfigurationRules(List<BLCRule> lifecycleConfigurationRules) {
    List<BucketLifecycleConfiguration.Rule> blcRules = new ArrayList<>(lifecycleConfigurationRules.size());
    for (BLCRule rule : lifecycleConfigurationRules) {
      BucketLifecycleConfiguration.Rule blcRule = new BucketLifecycleConfiguration.Rule();
      blcRule.setId(rule.getId());
      blcRule.setPrefix(rule.getPrefix());
      blcRule.setStatus(rule.getStatus());
      blcRule.setExpirationDate(DateUtils.toDate(rule.getExpirationDate()));
      blcRule.setExpirationInDays(rule.getExpirationInDays());
      blcRule.setNoncurrentVersionExpirationInDays(rule.getNoncurrentVersionExpirationInDays());
      Transition transition = rule.getTransition();
      if (transition != null) {
        BucketLifecycleConfiguration.Transition newTransition = new BucketLifecycleConfiguration.Transition();
        newTransition.setDate(DateUtils.toDate(transition.getDate()));
        newTransition.setDays(transition.getDays());
        // fromValue receives the connector enum's toString result, so that string must be a value
        // the SDK storage class accepts.
        newTransition.setStorageClass(com.amazonaws.services.s3.model.StorageClass.fromValue(transition.getStorageClass().toString()));
        blcRule.setTransition(newTransition);
      }
      NoncurrentVersionTransition noncurrentVersionTransition = rule.getNoncurrentVersionTransition();
      if (noncurrentVersionTransition != null) {
        BucketLifecycleConfiguration.NoncurrentVersionTransition versionTransition = new BucketLifecycleConfiguration.NoncurrentVersionTransition();
        versionTransition.setDays(noncurrentVersionTransition.getDays());
        versionTransition.setStorageClass(com.amazonaws.services.s3.model.StorageClass.fromValue(noncurrentVersionTransition.getStorageClass().toString()));
        blcRule.setNoncurrentVersionTransition(versionTransition);
      }
      blcRules.add(blcRule);
    }
    return blcRules;
  }

  /**
   * Builds the SDK website configuration from the index suffix and error document, then adds a
   * redirect-all rule and routing rules when they are given. The configuration must be non-null,
   * and getRoutingRules() is dereferenced directly, so it must return a list, possibly empty.
   */
  public static BucketWebsiteConfiguration unwrapBucketWebsiteConfiguration(final org.mule.extension.s3.api.model.BucketWebsiteConfiguration configuration) {
    BucketWebsiteConfiguration newConfiguration = new BucketWebsiteConfiguration(configuration.getIndexDocumentSuffix(), configuration.getErrorDocument());

    RedirectRule redirectRule = configuration.getRedirectAllRequestsTo();
    if (redirectRule != null) {
      // The redirect-all rule copies host name, protocol, both key replacements and the redirect
      // code through the SDK's chained with methods.
      com.amazonaws.services.s3.model.RedirectRule newRedirectRule = new com.amazonaws.services.s3.model.RedirectRule()
          .withHostName(redirectRule.getHostName())
          .withProtocol(redirectRule.getprotocol())
          .withReplaceKeyPrefixWith(redirectRule.getReplaceKeyPrefixWith())
          .withReplaceKeyWith(redirectRule.getReplaceKeyWith())
          .withHttpRedirectCode(redirectRule.getHttpRedirectCode());
      newConfiguration.setRedirectAllRequestsTo(newRedirectRule);
    }

    List<RoutingRule> routingRules = configuration.getRoutingRules();
    // An empty routing list leaves the SDK routing rules untouched rather than setting an empty
    // list.
    if (!routingRules.isEmpty()) {
      List<com.amazonaws.services.s3.model.RoutingRule> newRoutingRules = new ArrayList<>(routingRules.size());
      for (RoutingRule routingRule : routingRules) {
        // Condition and redirect both start as null, so a routing rule that lacks either part is
        // still added, with that part left null.
        RoutingRuleCondition ruleCondition = null;
        org.mule.extension.s3.api.model.RoutingRuleCondition condition = routingRule.getCondition();
        if (condition != null) {
          ruleCondition = new RoutingRuleCondition()
              .withHttpErrorCodeReturnedEquals(condition.getHttpErrorCodeReturnedEquals())
              .withKeyPrefixEquals(condition.getKeyPrefixEquals());
        }
        com.amazonaws.services.s3.model.RedirectRule rule = null;
        RedirectRule ruleRedirect = routingRule.getRedirect();
        if (ruleRedirect != null) {
          rule = new com.amazonaws.services.s3.model.RedirectRule()
              .withHostName(ruleRedirect.getHostName())
              .withProtocol(ruleRedirect.getprotocol())
              .withHttpRedirectCode(ruleRedirect.getHttpRedirectCode())
              .withReplaceKeyPrefixWith(ruleRedirect.getReplaceKeyPrefixWith())
              .withReplaceKeyWith(ruleRedirect.getReplaceKeyWith());
        }
        // Each routing rule becomes exactly one SDK rule, in input order.
        newRoutingRules.add(new com.amazonaws.services.s3.model.RoutingRule().withCondition(ruleCondition).withRedirect(rule));
      }
      newConfiguration.setRoutingRules(newRoutingRules);
    }
    return newConfiguration;
  }

  /**
   * Null input yields an empty connector configuration rather than null, so callers always receive
   * an object. Otherwise the same fields as in the unwrap direction are copied back.
   */
  public static org.mule.extension.s3.api.model.BucketWebsiteConfiguration wrapBucketWebsiteConfiguration(final BucketWebsiteConfiguration configuration) {
    org.mule.extension.s3.api.model.BucketWebsiteConfiguration newConfiguration =
        new org.mule.extension.s3.api.model.BucketWebsiteConfiguration();
    if (configuration != null) {
      newConfiguration.setIndexDocumentSuffix(configuration.getIndexDocumentSuffix());
      newConfiguration.setErrorDocument(configuration.getErrorDocument());
      com.amazonaws.services.s3.model.RedirectRule redirectRule = configuration.getRedirectAllRequestsTo();
      if (redirectRule != null) {
        RedirectRule newRedirectRule = new RedirectRule();
        newRedirectRule.setHostName(redirectRule.getHostName());
        newRedirectRule.setProtocol(redirectRule.getprotocol());
        newRedirectRule.setReplaceKeyPrefixWith(redirectRule.getReplaceKeyPrefixWith());
        newRedirectRule.setReplaceKeyWith(redirectRule.getReplaceKeyWith());
        newRedirectRule.setHttpRedirectCode(redirectRule.getHttpRedirectCode());
        newConfiguration.setRedirectAllRequestsTo(newRedirectRule);
      }
      List<com.amazonaws.services.s3.model.RoutingRule> routingRules = configuration.getRoutingRules();
      // Routing rules are set only when the SDK list is non-null; a null list leaves the connector
      // routing rules at whatever the new object holds.
      if (routingRules != null) {
        List<RoutingRule> newRoutingRules = new ArrayList<>(routingRules.size());
        for (com.amazonaws.services.s3.model.RoutingRule routingRule : routingRules) {
          // As in the reverse direction, a missing condition or redirect stays null on the new
          // routing rule.
          RoutingRuleCondition condition = routingRule.getCondition();
          org.mule.extension.s3.api.model.RoutingRuleCondition ruleCondition = null;
          if (condition != null) {
            ruleCondition = new org.mule.extension.s3.api.model.RoutingRuleCondition();
            ruleCondition.setHttpErrorCodeReturnedEquals(condition.getHttpErrorCodeReturnedEquals());
            ruleCondition.setKeyPrefixEquals(condition.getKeyPrefixEquals());
          }
          com.amazonaws.services.s3.model.RedirectRule ruleRedirect = routingRule.getRedirect();
          RedirectRule rule = null;
          if (ruleRedirect != null) {
            rule = new RedirectRule();
            rule.setHostName(ruleRedirect.getHostName());
            rule.setProtocol(ruleRedirect.getprotocol());
            rule.setHttpRedirectCode(ruleRedirect.getHttpRedirectCode());
            rule.setReplaceKeyPrefixWith(ruleRedirect.getReplaceKeyPrefixWith());
            rule.setReplaceKeyWith(ruleRedirect.getReplaceKeyWith());
          }
          RoutingRule newRoutingRule = new RoutingRule();
          newRoutingRule.setCondition(ruleCondition);
          newRoutingRule.setRedirect(rule);
          newRoutingRules.add(newRoutingRule);
        }
        newConfiguration.setRoutingRules(newRoutingRules);
      }
    }
    return newConfiguration;
  }

  /**
   * Returns a map keyed by the SDK configuration name, empty for null input. Only topic
   * configurations are kept and entries of any other NotificationConfiguration subtype are
   * skipped, so the result can hold fewer entries than the SDK map.
   */
  public static Map<String, TopicConfiguration> wrapBucketNotification(final BucketNotificationConfiguration configuration) {
    Map<String, TopicConfiguration> configurationMap = new HashMap<>();
    if (configuration != null) {
      // The lambda fills a local HashMap, so the returned map is newly built and separate from the
      // SDK's map.
      configuration.getConfigurations().forEach((key, value) -> {
        if (value instanceof com.amazonaws.services.s3.model.TopicConfiguration) {
          com.amazonaws.services.s3.model.TopicConfiguration entryValue = com.amazonaws.services.s3.model.TopicConfiguration.class.cast(value);
          TopicConfiguration notification = new TopicConfiguration();
          notification.setTopicARN(entryValue.getTopicARN());
          notification.setEvents(entryValue.getEvents());
          notification.setObjectPrefixes(entryValue.getObjectPrefixes());
          configurationMap.put(key, notification);
        }
      });
    }
    return configurationMap;
  }

  /**
   * Builds one SDK topic configuration per map entry under the same key and attaches the whole map
   * to a new bucket configuration. The input map must be non-null; an empty map passes through as
   * an empty configuration map.
   */
  public static BucketNotificationConfiguration unwrapBucketNotification(Map<String, TopicConfiguration> notificationConfigurations) {
    BucketNotificationConfiguration bucketConfiguration = new BucketNotificationConfiguration();
    Map<String, NotificationConfiguration> configurations = new HashMap<>();
    for (Map.Entry<String, TopicConfiguration> entry : notificationConfigurations.entrySet()) {
      // The topic ARN goes in through the SDK constructor, and events and object prefixes are then
      // copied with setters.
      com.amazonaws.services.s3.model.TopicConfiguration topicConfiguration = new com.amazonaws.services.s3.model.TopicConfiguration(entry.getValue().getTopicARN());
      topicConfiguration.setEvents(entry.getValue().getEvents());
      topicConfiguration.setObjectPrefixes(entry.getValue().getObjectPrefixes());
      configurations.put(entry.getKey(), topicConfiguration);
    }
    return bucketConfiguration.withNotificationConfiguration(configurations);
  }

  /**
   * Copies the ETag and part number; null input gives an empty result object rather than null.
   */
  public static UploadPartResult wrapUploadPartResult(final com.amazonaws.services.s3.model.UploadPartResult partResult) {
    UploadPartResult result = new UploadPartResult();
    if (partResult != null) {
      result.setEtag(partResult.getETag());
      result.setPartNumber(partResult.getPartNumber());
    }
    return result;
  }

  /**
   * Copies the ETag, part number and version id and converts the last-modified date; null input
   * gives an empty result object.
   */
  public static CopyPartResult wrapCopyPartResult(final com.amazonaws.services.s3.model.CopyPartResult partResult) {
    CopyPartResult result = new CopyPartResult();
    if (partResult != null) {
      result.setETag(partResult.getETag());
      result.setLastModifiedDate(DateUtils.toLocalDateTime(partResult.getLastModifiedDate()));
      result.setPartNumber(partResult.getPartNumber());
      result.setVersionId(partResult.getVersionId());
    }
    return result;
  }

  /**
   * Copies the completion fields one to one, with no date conversion for the expiration time; null
   * input gives an empty result.
   */
  public static CompleteMultipartUploadResult wrapCompleteMultipartUploadResult(com.amazonaws.services.s3.model.CompleteMultipartUploadResult uploadResult) {
    CompleteMultipartUploadResult result = new CompleteMultipartUploadResult();
    if (uploadResult != null) {
      result.setBucketName(uploadResult.getBucketName());
      result.seteTag(uploadResult.getETag());
      result.setExpirationTime(uploadResult.getExpirationTime());
      result.setExpirationTimeRuleId(uploadResult.getExpirationTimeRuleId());
      result.setKey(uploadResult.getKey());
      result.setLocation(uploadResult.getLocation());
      result.setVersionId(uploadResult.getVersionId());
    }
    return result;
  }

  /**
   * Null input gives an empty listing. Otherwise the paging markers, limits and truncation flag
   * are copied as they are, so a caller can page onward using the next key and upload id markers.
   */
  public static MultipartUploadListing wrapMultipartUploadListing(final com.amazonaws.services.s3.model.MultipartUploadListing multipartListing) {
    MultipartUploadListing result = new MultipartUploadListing();
    if (multipartListing != null) {
      result.setBucketName(multipartListing.getBucketName());
      result.setCommonPrefixes(multipartListing.getCommonPrefixes());
      result.setDelimiter(multipartListing.getDelimiter());
      result.setEncodingType(multipartListing.getEncodingType());
      result.setKeyMarker(multipartListing.getKeyMarker());
      result.setMaxUploads(multipartListing.getMaxUploads());
      result.setNextKeyMarker(multipartListing.getNextKeyMarker());
      result.setNextUploadIdMarker(multipartListing.getNextUploadIdMarker());
      result.setPrefix(multipartListing.getPrefix());
      result.setTruncated(multipartListing.isTruncated());
      result.setUploadIdMarker(multipartListing.getUploadIdMarker());
      // getMultipartUploads() is read for its size before iteration, so the SDK listing must
      // supply a list, possibly empty.
      List<MultipartUpload> multipartUploadList = new ArrayList<>(multipartListing.getMultipartUploads().size());
      for (com.amazonaws.services.s3.model.MultipartUpload upload : multipartListing.getMultipartUploads()) {
        MultipartUpload partUpload = new MultipartUpload();
        partUpload.setInitiated(DateUtils.toLocalDateTime(upload.getInitiated()));
        // Initiator and owner are converted only when present, because the private Owner transform
        // dereferences its argument without a check.
        if (upload.getInitiator() != null) {
          // The initiator is an SDK Owner, so overload resolution selects the private Owner
          // transform below.
          partUpload.setInitiator(transform(upload.getInitiator()));
        }
        if (upload.getOwner() != null) {
          partUpload.setOwner(transform(upload.getOwner()));
        }
        partUpload.setKey(upload.getKey());
        partUpload.setStorageClass(upload.getStorageClass());
        partUpload.setUploadId(upload.getUploadId());
        multipartUploadList.add(partUpload);
      }
      result.setMultipartUploads(multipartUploadList);
    }
    return result;
  }

  /**
   * Null input gives an empty part listing; otherwise the part number markers and truncation flag
   * are copied for paging, and initiator and owner are converted only when present.
   */
  public static PartListing wrapPartListing(final com.amazonaws.services.s3.model.PartListing partListing) {
    PartListing result = new PartListing();
    if (partListing != null) {
      result.setBucketName(partListing.getBucketName());
      result.setEncodingType(partListing.getEncodingType());
      if (partListing.getInitiator() != null) {
        result.setInitiator(transform(partListing.getInitiator()));
      }
      result.setKey(partListing.getKey());
      result.setMaxParts(partListing.getMaxParts());
      result.setNextPartNumberMarker(partListing.getNextPartNumberMarker());
      if (partListing.getOwner() != null) {
        result.setOwner(transform(partListing.getOwner()));
      }
      result.setPartNumberMarker(partListing.getPartNumberMarker());
      result.setStorageClass(partListing.getStorageClass());
      result.setTruncated(partListing.isTruncated());
      result.setUploadId(partListing.getUploadId());
      // Parts are copied in listing order, and each last-modified date goes through DateUtils; the
      // SDK part list must be non-null, since its size is read first.
      List<PartSummary> partSummaries = new ArrayList<>(partListing.getParts().size());
      for (com.amazonaws.services.s3.model.PartSummary partSummary : partListing.getParts()) {
        PartSummary summary = new PartSummary();
        summary.setETag(partSummary.getETag());
        summary.setLastModified(DateUtils.toLocalDateTime(partSummary.getLastModified()));
        summary.setPartNumber(partSummary.getPartNumber());
        summary.setSize(partSummary.getSize());
        partSummaries.add(summary);
      }
      result.setParts(partSummaries);
    }
    return result;
  }

  /**
   * Copies a version summary, including the delete-marker and latest flags and the version id. The
   * owner is converted only when present and stays unset otherwise, and versionSummary itself must
   * be non-null.
   */
  public static S3VersionSummary transform(com.amazonaws.services.s3.model.S3VersionSummary versionSummary) {
    S3VersionSummary summary = new S3VersionSummary();
    summary.setBucketName(versionSummary.getBucketName());
    summary.setETag(versionSummary.getETag());
    summary.setIsDeleteMarker(versionSummary.isDeleteMarker());
    summary.setIsLatest(versionSummary.isLatest());
    summary.setKey(versionSummary.getKey());
    summary.setLastModified(DateUtils.toLocalDateTime(versionSummary.getLastModified()));
    if (versionSummary.getOwner() != null) {
      summary.setOwner(transform(versionSummary.getOwner()));
    }
    summary.setSize(versionSummary.getSize());
    summary.setStorageClass(versionSummary.getStorageClass());
    summary.setVersionId(versionSummary.getVersionId());
    return summary;
  }

  /**
   * Object counterpart of the version transform above, without the version-specific fields;
   * objectSummary must be non-null.
   */
  public static S3ObjectSummary transform(com.amazonaws.services.s3.model.S3ObjectSummary objectSummary) {
    S3ObjectSummary summary = new S3ObjectSummary();
    summary.setBucketName(objectSummary.getBucketName());
    summary.setETag(objectSummary.getETag());
    summary.setKey(objectSummary.getKey());
    summary.setLastModified(DateUtils.toLocalDateTime(objectSummary.getLastModified()));
    if (objectSummary.getOwner() != null) {
      summary.setOwner(transform(objectSummary.getOwner()));
    }
    summary.setSize(objectSummary.getSize());
    summary.setStorageClass(objectSummary.getStorageClass());
    return summary;
  }

  /**
   * Shared by the listing and summary converters, each of which checks for null before calling,
   * because the argument is dereferenced directly.
   */
  private static Owner transform(com.amazonaws.services.s3.model.Owner owner) {
    Owner result = new Owner();
    result.setId(owner.getId());
    result.setDisplayName(owner.getDisplayName());
    return result;
  }
}
