/*
 * Converts between AWS SDK for Java S3 model objects and the connector's own API model types, in
 * both directions. Wrap methods turn SDK results into connector values, and unwrap methods build
 * SDK request objects from connector values. Every member is static and holds no state, so calls
 * share nothing and need no order. Permissions, storage classes, allowed methods and group URIs
 * cross the boundary by enum name or string form, so the two enum sets must keep matching
 * spellings. Single-result wrappers tend to replace a null SDK object with an empty connector
 * instance, while nested optional parts stay null.
 */
package org.mule.extension.s3.internal.operation;

import static java.util.stream.Collectors.toList;
import static org.mule.extension.s3.internal.util.DateUtils.toDate;
import static org.mule.extension.s3.internal.util.DateUtils.toLocalDateTime;

import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Rule;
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
import java.util.Optional;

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
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * S3 model factory
 */
@Deprecated
public class S3ModelFactory {

  /**
   * Every member is static, and the private constructor blocks instantiation.
   */
  private S3ModelFactory() {
  }

  public static Bucket wrapBucket(com.amazonaws.services.s3.model.Bucket bucket) {
    // The owner is optional on the SDK bucket. A missing owner becomes a no-argument Owner rather
    // than null, unlike the private Owner transform at the end of the class, which returns null.
    return new Bucket(bucket.getName(),
        Optional.ofNullable(bucket.getOwner())
            .map(o -> new Owner(o.getId(), o.getDisplayName()))
            .orElseGet(Owner::new),
        toLocalDateTime(bucket.getCreationDate()));
  }

  /**
   * Builds an SDK ACL from a connector owner and grant list. Either argument may be null: a null
   * owner leaves the ACL owner unset, and null grants produce an ACL with no grants. Each grant's
   * grantee must have a non-null type identifier, because a switch on a null enum throws
   * NullPointerException.
   */
  public static AccessControlList unwrapAccessControlList(Owner owner, List<Grant> grants) {
    AccessControlList accessControlList = new AccessControlList();
    if (owner != null) {
      accessControlList.setOwner(new com.amazonaws.services.s3.model.Owner(owner.getId(), owner.getDisplayName()));
    }
    if (grants != null) {
      for (Grant grant : grants) {
        Grantee grantee;
        // ID grantees become canonical grantees carrying the display name, and EMAIL_ADDRESS
        // grantees carry only the identifier. Every other type, URI included, falls to the default
        // branch and is parsed as a group from its group URI string, so such a grantee must have a
        // group URI set.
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
            grantee = GroupGrantee.parseGroupGrantee(grant.getGrantee().getGroupUri().getGroupUri());
            break;
        }
        // The connector permission is converted through its toString form, so the SDK parser must
        // recognise that exact text.
        accessControlList.grantPermission(grantee, Permission.parsePermission(grant.getPermission().toString()));
      }
    }
    return accessControlList;
  }

  /**
   * Reverses the grantee mapping in unwrapAccessControlList, keyed on the SDK type identifier
   * string. The casts assume "id" always pairs with CanonicalGrantee and "uri" with GroupGrantee.
   * Any other identifier throws UnsupportedOperationException, which aborts wrapAccessControlList
   * for the whole list.
   */
  private static org.mule.extension.s3.api.model.Grantee createGrantee(Grantee grantee) {
    switch (grantee.getTypeIdentifier()) {
      case "id":
        return new org.mule.extension.s3.api.model.Grantee(GranteeType.ID,
                                                           null,
                                                           grantee.getIdentifier(),
                                                           CanonicalGrantee.class.cast(grantee)
                                                               .getDisplayName());
      case "emailAddress":
        return new org.mule.extension.s3.api.model.Grantee(GranteeType.EMAIL_ADDRESS, null, grantee.getIdentifier(), null);
      case "uri":
        // The GroupUri constant is looked up by the SDK GroupGrantee enum name. For example, a
        // grantee whose name() is X needs a GroupUri constant spelled X, or valueOf throws
        // IllegalArgumentException.
        return new org.mule.extension.s3.api.model.Grantee(GranteeType.URI, GroupUri
            .valueOf(GroupGrantee.class.cast(grantee).name()), grantee.getIdentifier(), null);
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Splits an SDK ACL into a Mule Result: the grants become the output and the owner goes into
   * AccessControlListAttributes. When the ACL has no owner, the builder gets no attributes at all.
   */
  public static Result<List<Grant>, AccessControlListAttributes> wrapAccessControlList(AccessControlList objectAcl) {
    final Result.Builder<List<Grant>, AccessControlListAttributes> builder = Result.builder();
    if (objectAcl.getOwner() != null) {
      Owner owner = new Owner(objectAcl.getOwner().getId(), objectAcl.getOwner().getDisplayName());
      builder.attributes(new AccessControlListAttributes(owner));
    }
    // A null grants list yields a new empty list rather than null. Each permission is mapped with
    // valueOf on the SDK permission's string form, so a connector Permission constant must be
    // named exactly as that string, or IllegalArgumentException is thrown.
    return builder.output(Optional.ofNullable(objectAcl.getGrantsAsList())
        .map(g -> g.stream()
            .map(grant -> new Grant(createGrantee(grant.getGrantee()),
                                    org.mule.extension.s3.api.model.Permission.valueOf(grant.getPermission().toString())))
            .collect(toList()))
        .orElseGet(ArrayList::new))
        .build();
  }

  /**
   * Wrapping the {@link BucketCrossOriginConfiguration} rules
   *
   * @param rules
   */
  public static List<org.mule.extension.s3.api.model.CORSRule> wrapBucketCrossOriginConfigurationRules(final List<CORSRule> rules) {
    // Maps each SDK CORS rule to one connector rule, keeping list order; the input list must be
    // non-null. A null allowed-methods list becomes an empty list, and each method is matched by
    // enum name. Origins, max age and headers are handed over as returned by the SDK getters.
    return rules.stream()
        .map(rule -> new org.mule.extension.s3.api.model.CORSRule(rule.getId(),
                                  Optional.ofNullable(rule.getAllowedMethods())
                                      .map(m -> m.stream()
                                          .map(am -> AllowedMethods.valueOf(am.name()))
                                          .collect(toList()))
                                      .orElseGet(ArrayList::new),
                                  rule.getAllowedOrigins(),
                                  rule.getMaxAgeSeconds(),
                                  rule.getExposedHeaders(),
                                  rule.getAllowedHeaders()))
        .collect(toList());
  }

  /**
   * Helper method that unwraps the connector's CORS rules into the SDK {@link CORSRule} list of the {@link BucketCrossOriginConfiguration}
   *
   * @param crossOriginConfigurationRules The CORS rule list assigned to the {@link BucketCrossOriginConfiguration}
   */
  public static List<com.amazonaws.services.s3.model.CORSRule> unwrapBucketCrossOriginConfigurationRules(final List<org.mule.extension.s3.api.model.CORSRule> crossOriginConfigurationRules) {
    // Presized to the input list, which must be non-null; the output keeps the input order.
    List<com.amazonaws.services.s3.model.CORSRule> corsRules = new ArrayList<>(crossOriginConfigurationRules.size());
    for (org.mule.extension.s3.api.model.CORSRule rule : crossOriginConfigurationRules) {
      com.amazonaws.services.s3.model.CORSRule corsRule = new com.amazonaws.services.s3.model.CORSRule();
      corsRule.setId(rule.getId());

      corsRule.setMaxAgeSeconds(rule.getMaxAgeSeconds());
      corsRule.setAllowedHeaders(rule.getAllowedHeaders());
      corsRule.setAllowedOrigins(rule.getAllowedOrigins());
      corsRule.setExposedHeaders(rule.getExposedHeaders());
      // The method list is copied only when it is non-null. A rule without methods therefore
      // leaves the SDK rule's methods unset rather than setting an empty list.
      if (rule.getAllowedMethods() != null) {
        List<com.amazonaws.services.s3.model.CORSRule.AllowedMethods> allowedMethods =
            new ArrayList<>(rule.getAllowedMethods().size());
        for (AllowedMethods allowedMethod : rule.getAllowedMethods()) {
          // Looked up with fromValue on the connector constant's name, so both enums must share
          // spellings.
          allowedMethods.add(com.amazonaws.services.s3.model.CORSRule.AllowedMethods
              .fromValue(allowedMethod.name()));
        }
        corsRule.setAllowedMethods(allowedMethods);
      }
      corsRules.add(corsRule);
    }
    return corsRules;
  }

  /**
   * Wrapping the lifecycle {@link Rule}'s of a bucket
   *
   * @param rules
   */
  public static List<BLCRule> wrapBucketLifecycleRules(final List<BucketLifecycleConfiguration.Rule> rules) {
    //@formatter:off
    return rules.stream()
        .map(rule -> new BLCRule(rule.getId(),
            rule.getPrefix(),
            rule.getStatus(),
            rule.getExpirationInDays(),
            rule.getNoncurrentVersionExpirationInDays(),
            toLocalDateTime(rule.getExpirationDate()),
            Optional.ofNullable(rule.getTransition()).map(S3ModelFactory::transform).orElse(null),
            Optional.ofNullable(rule.getNoncurrentVersionTransition()).map(S3ModelFactory::transform).orElse(null)))
        .collect(toList());
    //@formatter:on
  }

  /**
   * Converts a noncurrent-version transition, which carries days but no date. The storage class
   * must be set. It passes through toString and the connector StorageClass.valueOf, so the SDK
   * text must match a connector constant name.
   */
  private static NoncurrentVersionTransition transform(BucketLifecycleConfiguration.NoncurrentVersionTransition noncurrentVersionTransition) {
    return new NoncurrentVersionTransition(noncurrentVersionTransition.getDays(),
                                           org.mule.extension.s3.api.model.StorageClass
                                               .valueOf(noncurrentVersionTransition.getStorageClass().toString()));
  }

  /**
   * Same storage-class mapping for regular transitions, which also carry a date converted to
   * LocalDateTime.
   */
  private static Transition transform(BucketLifecycleConfiguration.Transition transition) {
    return new Transition(transition.getDays(),
                          toLocalDateTime(transition.getDate()),
                          org.mule.extension.s3.api.model.StorageClass.valueOf(transition.getStorageClass().toString()));
  }

  /**
   * Help method that creates a {@link Rule} list
   *
   * @param lifecycleConfigurationRules The {@link BLCRule} list configured for a {@link BucketLifecycleConfiguration}
   */
  public static List<Rule> unwrapBucketLifecycleConfigurationRules(List<BLCRule> lifecycleConfigurationRules) {
    // Inverse of wrapBucketLifecycleRules: one SDK Rule per BLCRule, in input order. Dates go back
    // through toDate, and storage classes go through the SDK fromValue on the connector value's
    // string form.
    List<Rule> blcRules = new ArrayList<>(lifecycleConfigurationRules.size());

    for (BLCRule rule : lifecycleConfigurationRules) {
      Rule blcRule = new Rule();

      blcRule.setId(rule.getId());
      blcRule.setPrefix(rule.getPrefix());
      blcRule.setStatus(rule.getStatus());
      blcRule.setExpirationDate(toDate(rule.getExpirationDate()));
      blcRule.setExpirationInDays(rule.getExpirationInDays());
      blcRule.setNoncurrentVersionExpirationInDays(rule.getNoncurrentVersionExpirationInDays());

      Transition transition = rule.getTransition();
      // A transition is attached only when present, so a rule without one leaves the SDK field
      // untouched.
      if (transition != null) {
        BucketLifecycleConfiguration.Transition newTransition = new BucketLifecycleConfiguration.Transition();
        newTransition.setDate(toDate(transition.getDate()));
        newTransition.setDays(transition.getDays());
        newTransition.setStorageClass(com.amazonaws.services.s3.model.StorageClass
            .fromValue(transition.getStorageClass().toString()));
        blcRule.setTransition(newTransition);
      }

      NoncurrentVersionTransition noncurrentVersionTransition = rule.getNoncurrentVersionTransition();
      // There is no date to copy here; only days and storage class are set on the
      // noncurrent-version transition.
      if (noncurrentVersionTransition != null) {
        BucketLifecycleConfiguration.NoncurrentVersionTransition versionTransition =
            new BucketLifecycleConfiguration.NoncurrentVersionTransition();
        versionTransition.setDays(noncurrentVersionTransition.getDays());
        versionTransition.setStorageClass(com.amazonaws.services.s3.model.StorageClass
            .fromValue(noncurrentVersionTransition.getStorageClass().toString()));
        blcRule.setNoncurrentVersionTransition(versionTransition);
      }

      blcRules.add(blcRule);
    }

    return blcRules;
  }

  /**
   * Builds the SDK website configuration from the connector one. The index suffix and error
   * document go through the constructor, and the redirect-all rule is added only when present.
   */
  public static BucketWebsiteConfiguration unwrapBucketWebsiteConfiguration(final org.mule.extension.s3.api.model.BucketWebsiteConfiguration configuration) {
    BucketWebsiteConfiguration newConfiguration =
        new BucketWebsiteConfiguration(configuration.getIndexDocumentSuffix(), configuration.getErrorDocument());
    RedirectRule redirectRule = configuration.getRedirectAllRequestsTo();
    if (redirectRule != null) {
      com.amazonaws.services.s3.model.RedirectRule newRedirectRule =
          new com.amazonaws.services.s3.model.RedirectRule()
              .withHostName(redirectRule.getHostName())
              .withProtocol(redirectRule.getProtocol())
              .withReplaceKeyPrefixWith(redirectRule.getReplaceKeyPrefixWith())
              .withReplaceKeyWith(redirectRule.getReplaceKeyWith())
              .withHttpRedirectCode(redirectRule.getHttpRedirectCode());
      newConfiguration.setRedirectAllRequestsTo(newRedirectRule);
    }
    List<RoutingRule> routingRules = configuration.getRoutingRules();
    // The routing-rule list must be non-null here. An empty list skips the whole block and leaves
    // the SDK routing rules unset.
    if (!routingRules.isEmpty()) {
      List<com.amazonaws.services.s3.model.RoutingRule> newRoutingRules = new ArrayList<>(routingRules.size());
      for (RoutingRule routingRule : routingRules) {
        // Each routing rule's condition and redirect are optional, and a missing one is passed to
        // the SDK rule as null.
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
              .withProtocol(ruleRedirect.getProtocol())
              .withHttpRedirectCode(ruleRedirect.getHttpRedirectCode())
              .withReplaceKeyPrefixWith(ruleRedirect.getReplaceKeyPrefixWith())
              .withReplaceKeyWith(ruleRedirect.getReplaceKeyWith());
        }
        newRoutingRules.add(new com.amazonaws.services.s3.model.RoutingRule()
            .withCondition(ruleCondition)
            .withRedirect(rule));
      }
      newConfiguration.setRoutingRules(newRoutingRules);

    }
    return newConfiguration;
  }


  /**
   * Copies SDK redirect fields by position: protocol, host name, key prefix replacement, key
   * replacement, then redirect code. Reordering the connector constructor parameters would
   * silently swap these strings.
   */
  private static RedirectRule createRedirectRule(com.amazonaws.services.s3.model.RedirectRule redirectRule) {
    return new RedirectRule(redirectRule.getprotocol(),
                            redirectRule.getHostName(),
                            redirectRule.getReplaceKeyPrefixWith(),
                            redirectRule.getReplaceKeyWith(),
                            redirectRule.getHttpRedirectCode());
  }


  /**
   * Mirrors the routing-rule loop in unwrapBucketWebsiteConfiguration, keeping order. The
   * condition constructor takes the key prefix first and the HTTP error code second, the reverse
   * of the builder calls used when unwrapping.
   */
  private static List<RoutingRule> createRoutingRules(List<com.amazonaws.services.s3.model.RoutingRule> routingRules) {
    return routingRules.stream()
        .map(r -> new RoutingRule(Optional.ofNullable(r.getCondition())
            .map(c -> new org.mule.extension.s3.api.model.RoutingRuleCondition(c.getKeyPrefixEquals(),
                c.getHttpErrorCodeReturnedEquals()))
            .orElse(null),
            Optional.ofNullable(r.getRedirect())
                .map(S3ModelFactory::createRedirectRule)
                .orElse(null)))
        .collect(toList());
  }

  public static org.mule.extension.s3.api.model.BucketWebsiteConfiguration wrapBucketWebsiteConfiguration(final BucketWebsiteConfiguration configuration) {

    // A null SDK configuration yields an empty connector configuration. Inside a present one, a
    // missing redirect-all rule or routing-rule list stays null rather than becoming empty.
    return Optional.ofNullable(configuration)
        .map(c -> new org.mule.extension.s3.api.model.BucketWebsiteConfiguration(c.getIndexDocumentSuffix(),
                                                                                 c.getErrorDocument(),
                                                                                 Optional
                                                                                     .ofNullable(configuration
                                                                                         .getRedirectAllRequestsTo())
                                                                                     .map(S3ModelFactory::createRedirectRule)
                                                                                     .orElse(null),
                                                                                 Optional
                                                                                     .ofNullable(configuration.getRoutingRules())
                                                                                     .map(S3ModelFactory::createRoutingRules)
                                                                                     .orElse(null)))
        .orElseGet(org.mule.extension.s3.api.model.BucketWebsiteConfiguration::new);
  }

  /**
   * Returns a new HashMap of topic configurations keyed as in the SDK map. A null configuration
   * gives an empty map. Entries of any other NotificationConfiguration subtype are skipped, so
   * only topic entries survive a wrap followed by an unwrap.
   */
  public static Map<String, TopicConfiguration> wrapBucketNotification(final BucketNotificationConfiguration configuration) {
    Map<String, TopicConfiguration> configurationMap = new HashMap<>();
    if (configuration != null) {
      configuration.getConfigurations().forEach((key, value) -> {
        // The instanceof test filters entries by type, so the cast that follows cannot fail.
        if (value instanceof com.amazonaws.services.s3.model.TopicConfiguration) {
          com.amazonaws.services.s3.model.TopicConfiguration entryValue =
              (com.amazonaws.services.s3.model.TopicConfiguration) com.amazonaws.services.s3.model.TopicConfiguration.class
                  .cast(value);
          configurationMap.put(key, transform(entryValue));
        }
      });
    }
    return configurationMap;
  }

  private static TopicConfiguration transform(com.amazonaws.services.s3.model.TopicConfiguration topicConfiguration) {
    return new TopicConfiguration(topicConfiguration.getTopicARN(), topicConfiguration.getEvents(),
                                  topicConfiguration.getObjectPrefixes());
  }

  /**
   * Inverse of wrapBucketNotification; the input map must be non-null. Every entry becomes an SDK
   * topic configuration under the same key, and the bucket configuration receives the whole map at
   * once.
   */
  public static BucketNotificationConfiguration unwrapBucketNotification(Map<String, TopicConfiguration> notificationConfigurations) {
    BucketNotificationConfiguration bucketConfiguration = new BucketNotificationConfiguration();
    Map<String, NotificationConfiguration> configurations = new HashMap<>();

    for (Map.Entry<String, TopicConfiguration> entry : notificationConfigurations.entrySet()) {
      com.amazonaws.services.s3.model.TopicConfiguration topicConfiguration =
          new com.amazonaws.services.s3.model.TopicConfiguration(entry.getValue().getTopicARN(), new String[0]);
      topicConfiguration.setEvents(entry.getValue().getEvents());
      topicConfiguration.setObjectPrefixes(entry.getValue().getObjectPrefixes());
      configurations.put(entry.getKey(), topicConfiguration);
    }
    return bucketConfiguration.withNotificationConfiguration(configurations);
  }


  /**
   * Map an {@link com.amazonaws.services.s3.model.UploadPartResult} to an {@link UploadPartResult}
   *
   * @param partResult
   */
  public static UploadPartResult wrapUploadPartResult(final com.amazonaws.services.s3.model.UploadPartResult partResult) {
    // A null SDK result maps to a no-argument UploadPartResult instead of null. The other part and
    // listing wrappers below use the same pattern.
    return Optional.ofNullable(partResult)
        .map(r -> new UploadPartResult(r.getPartNumber(), r.getETag()))
        .orElseGet(UploadPartResult::new);
  }

  /**
   * Map a {@link com.amazonaws.services.s3.model.CopyPartResult} to a {@link CopyPartResult}
   *
   * @param partResult
   */
  public static CopyPartResult wrapCopyPartResult(final com.amazonaws.services.s3.model.CopyPartResult partResult) {
    // Copies the ETag, last-modified date, version id and part number. The date is read from
    // partResult, which is the same object as r inside the lambda.
    return Optional.ofNullable(partResult)
        .map(r -> new CopyPartResult(r.getETag(),
            toLocalDateTime(partResult.getLastModifiedDate()),
            r.getVersionId(),
            r.getPartNumber()))
        .orElseGet(CopyPartResult::new);
  }

  /**
   * Map an {@link com.amazonaws.services.s3.model.CompleteMultipartUploadResult} to a {@link CompleteMultipartUploadResult}
   *
   * @param uploadResult
   */
  public static CompleteMultipartUploadResult wrapCompleteMultipartUploadResult(com.amazonaws.services.s3.model.CompleteMultipartUploadResult uploadResult) {
    // Copies the upload's location and identifiers, plus the expiration time converted to
    // LocalDateTime together with its expiration rule id.
    return Optional.ofNullable(uploadResult)
        .map(r -> new CompleteMultipartUploadResult(uploadResult.getBucketName(),
            uploadResult.getKey(),
            uploadResult.getLocation(),
            uploadResult.getETag(),
            uploadResult.getVersionId(),
            toLocalDateTime(uploadResult.getExpirationTime()),
            uploadResult.getExpirationTimeRuleId()))
        .orElseGet(CompleteMultipartUploadResult::new);
  }

  /**
   * Map a {@link com.amazonaws.services.s3.model.MultipartUploadListing} to a {@link MultipartUploadListing}
   *
   * @param multipartListing
   */
  public static MultipartUploadListing wrapMultipartUploadListing(final com.amazonaws.services.s3.model.MultipartUploadListing multipartListing) {
    // The listing's upload list must be non-null, since it is streamed directly. Each upload goes
    // through the private MultipartUpload transform, and common prefixes are passed through.
    return Optional.ofNullable(multipartListing)
        .map(m -> new MultipartUploadListing(m.getBucketName(),
            m.getKeyMarker(),
            m.getDelimiter(),
            m.getPrefix(),
            m.getUploadIdMarker(),
            m.getMaxUploads(),
            m.getEncodingType(),
            m.isTruncated(),
            m.getNextKeyMarker(),
            m.getNextUploadIdMarker(),
            m.getMultipartUploads()
                .stream()
                .map(S3ModelFactory::transform)
                .collect(toList()),
            m.getCommonPrefixes()))
        .orElseGet(MultipartUploadListing::new);
  }

  /**
   * Owner and initiator both use the Owner transform, so either may be null in the result. The
   * storage class is passed through unconverted.
   */
  private static MultipartUpload transform(com.amazonaws.services.s3.model.MultipartUpload upload) {
    return new MultipartUpload(upload.getKey(), upload.getUploadId(), transform(upload.getOwner()),
                               transform(upload.getInitiator()), upload.getStorageClass(),
                               toLocalDateTime(upload.getInitiated()));
  }

  /**
   * Map a {@link PartListing}
   *
   * @param partListing
   */
  public static PartListing wrapPartListing(final com.amazonaws.services.s3.model.PartListing partListing) {
    // Parts are mapped through the public PartSummary transform, which overload resolution picks
    // from the element type. Owner and initiator may come back null, and the part list must be
    // non-null.
    return Optional.ofNullable(partListing)
        .map(p -> new PartListing(p.getBucketName(),
            p.getKey(),
            p.getUploadId(),
            p.getMaxParts(),
            p.getPartNumberMarker(),
            p.getEncodingType(),
            transform(p.getOwner()),
            transform(p.getInitiator()),
            p.getStorageClass(),
            p.isTruncated(),
            p.getNextPartNumberMarker(),
            p.getParts()
                .stream()
                .map(S3ModelFactory::transform)
                .collect(toList())))
        .orElseGet(PartListing::new);
  }

  /**
   * Map a {@link com.amazonaws.services.s3.model.PartSummary} to a {@link PartSummary}
   *
   * @param partSummary
   */
  public static PartSummary transform(com.amazonaws.services.s3.model.PartSummary partSummary) {
    // Copies the part field for field, converting the last-modified date to LocalDateTime.
    return new PartSummary(partSummary.getPartNumber(), toLocalDateTime(partSummary.getLastModified()),
                           partSummary.getETag(), partSummary.getSize());
  }

  /**
   * Map a {@link com.amazonaws.services.s3.model.S3VersionSummary}
   *
   * @param versionSummary
   */
  public static S3VersionSummary transform(com.amazonaws.services.s3.model.S3VersionSummary versionSummary) {
    // Copies the version summary, including the latest and delete-marker flags. The owner goes
    // through the Owner transform, so a missing owner stays null.
    return new S3VersionSummary(versionSummary.getBucketName(), versionSummary.getKey(),
                                versionSummary.getVersionId(), versionSummary.isLatest(),
                                toLocalDateTime(versionSummary.getLastModified()), transform(versionSummary.getOwner()),
                                versionSummary.getETag(), versionSummary.getSize(), versionSummary.getStorageClass(),
                                versionSummary.isDeleteMarker());

  }

  /**
   * Map an {@link com.amazonaws.services.s3.model.S3ObjectSummary}
   *
   * @param objectSummary
   */
  public static S3ObjectSummary transform(com.amazonaws.services.s3.model.S3ObjectSummary objectSummary) {
    // Same mapping as the version summary, minus the version fields; a missing owner becomes null.
    return new S3ObjectSummary(objectSummary.getBucketName(), objectSummary.getKey(),
        objectSummary.getETag(), objectSummary.getSize(), toLocalDateTime(objectSummary.getLastModified()),
        objectSummary.getStorageClass(), transform(objectSummary.getOwner()));
  }

  /**
   * Owner conversion shared by the listing and summary transforms. Unlike wrapBucket, it returns
   * null rather than an empty Owner when the SDK owner is missing.
   */
  private static Owner transform(com.amazonaws.services.s3.model.Owner owner) {
    return Optional.ofNullable(owner)
        .map(o -> new Owner(owner.getId(), owner.getDisplayName()))
        .orElse(null);
  }
}
