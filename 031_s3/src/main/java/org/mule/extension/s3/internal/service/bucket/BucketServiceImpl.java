/*
 * Implements the bucket operations by turning each call into AWS SDK requests on the S3Connection
 * held by DefaultConnectorService, converting between SDK types and the connector's model types,
 * mostly through S3ModelFactory. Most methods make a single request. Two make more: deleteBucket
 * with force pages through object and version listings and deletes each entry, and listBuckets
 * with a region asks for every bucket's location. The CORS, lifecycle and tagging getters turn a
 * missing configuration into an empty list. The lifecycle and website setters validate their
 * argument before any request is sent.
 */
package org.mule.extension.s3.internal.service.bucket;

import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.BucketTaggingConfiguration;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SetBucketLoggingConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.TagSet;
import com.amazonaws.services.s3.model.VersionListing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.s3.api.attributes.AccessControlListAttributes;
import org.mule.extension.s3.api.model.BLCRule;
import org.mule.extension.s3.api.model.Bucket;
import org.mule.extension.s3.api.model.BucketLoggingConfiguration;
import org.mule.extension.s3.api.model.BucketWebsiteConfiguration;
import org.mule.extension.s3.api.model.CORSRule;
import org.mule.extension.s3.api.model.CannedAccessControlList;
import org.mule.extension.s3.api.model.Grant;
import org.mule.extension.s3.api.model.Owner;
import org.mule.extension.s3.api.model.Region;
import org.mule.extension.s3.api.model.TopicConfiguration;
import org.mule.extension.s3.api.model.VersioningStatus;
import org.mule.extension.s3.internal.config.S3Configuration;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.operation.S3ModelFactory;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class BucketServiceImpl extends DefaultConnectorService<S3Configuration, S3Connection> implements BucketService {


  /**
   * Both values are handed to the base class, whose getConnection() supplies the client every
   * method below uses.
   */
  public BucketServiceImpl(S3Configuration config, S3Connection connection) {
    super(config, connection);
  }

  @Override
  public Bucket createBucket(String bucketName, Region region, CannedAccessControlList acl) {
    // US_STANDARD is sent as a null region, so no region string is set on the request; any other
    // region is sent as its toString value. The canned ACL is mapped to the SDK enum by constant
    // name, so the two enums must share names or valueOf throws IllegalArgumentException.
    return S3ModelFactory.wrapBucket(getConnection().createBucket(new CreateBucketRequest(bucketName,
                                                                                          region.equals(Region.US_STANDARD)
                                                                                              ? null
                                                                                              : region.toString())
                                                                                                  .withCannedAcl(com.amazonaws.services.s3.model.CannedAccessControlList
                                                                                                      .valueOf(acl.toString()))));
  }

  @Override
  public void deleteBucket(String bucketName, boolean force) {
    // S3 refuses to delete a bucket that still holds data, so current objects are removed first,
    // then every version from the version listing.
    if (force) {
      delete(getConnection().listObjects(bucketName));
      delete(getConnection().listVersions(new ListVersionsRequest().withBucketName(bucketName)));
    }
    getConnection().deleteBucket(bucketName);
  }

  /**
   * Deletes each key in this page, then recurses on the next page while the listing is truncated;
   * with 1000-key pages, 2500 objects take three calls.
   */
  private void delete(ObjectListing listing) {
    listing.getObjectSummaries()
        .stream()
        .map(S3ObjectSummary::getKey)
        .forEach(key -> getConnection().deleteObject(listing.getBucketName(), key));

    // The chain runs the next-batch request only when isTruncated is true, so recursion ends at
    // the first page that is not truncated.
    Optional.of(listing)
        .filter(ObjectListing::isTruncated)
        .map(getConnection()::listNextBatchOfObjects)
        .ifPresent(this::delete);
  }

  /**
   * Each version is deleted by key and version id, so every stored version is removed rather than
   * hidden behind a newer one; paging works as in the object overload.
   */
  private void delete(VersionListing listing) {
    listing.getVersionSummaries()
        .forEach(summary -> getConnection().deleteVersion(listing.getBucketName(), summary.getKey(), summary.getVersionId()));
    Optional.of(listing)
        .filter(VersionListing::isTruncated)
        .map(getConnection()::listNextBatchOfVersions)
        .ifPresent(this::delete);
  }

  @Override
  public List<Bucket> listBuckets(Region region) {
    final List<Bucket> buckets = new ArrayList<>();
    // Without a region the full account listing is wrapped unfiltered.
    if (region == null) {
      List<com.amazonaws.services.s3.model.Bucket> responseBuckets = getConnection().listBuckets();
      for (com.amazonaws.services.s3.model.Bucket bucket : responseBuckets) {
        buckets.add(S3ModelFactory.wrapBucket(bucket));
      }
    } else {
      // The enum's toString is the location string compared below; US_STANDARD, or a region whose
      // toString is null, is compared as "US".
      String amazonsRegionName = Region.valueOf(region.name()).toString();
      if (amazonsRegionName == null || region.name().equals("US_STANDARD")) {
        amazonsRegionName = "US";
      }
      // Every bucket costs an extra getBucketLocation request, so N buckets mean N + 1 calls.
      List<com.amazonaws.services.s3.model.Bucket> responseBuckets = getConnection().listBuckets();
      for (com.amazonaws.services.s3.model.Bucket bucket : responseBuckets) {
        // A null location is treated as "US", so such buckets are kept only when the region
        // resolved to "US" above.
        if (amazonsRegionName.equals(Optional.ofNullable(getBucketLocation(bucket.getName())).orElse("US"))) {
          buckets.add(S3ModelFactory.wrapBucket(bucket));
        }
      }
    }
    return buckets;
  }

  @Override
  public String getBucketLocation(String bucketName) {
    return getConnection().getBucketLocation(bucketName);
  }

  @Override
  public String getBucketPolicy(String bucketName) {
    // Only the policy text of the returned policy object is passed on.
    return getConnection().getBucketPolicy(bucketName).getPolicyText();
  }

  @Override
  public void deleteBucketPolicy(String bucketName) {
    getConnection().deleteBucketPolicy(bucketName);
  }

  @Override
  public void setBucketPolicy(String bucketName, String policyText) {
    getConnection().setBucketPolicy(bucketName, policyText);
  }

  @Override
  public Result<List<Grant>, AccessControlListAttributes> getBucketAcl(String bucketName) {
    // The factory splits the SDK ACL into the grants output and the ACL attributes.
    return S3ModelFactory.wrapAccessControlList(getConnection().getBucketAcl(bucketName));
  }

  @Override
  public void setBucketAcl(String bucketName, Owner owner, List<Grant> grants) {
    // Owner and grants are combined into one SDK ACL, which replaces the bucket's ACL as a whole.
    getConnection().setBucketAcl(bucketName, S3ModelFactory.unwrapAccessControlList(owner, grants));
  }

  @Override
  public List<CORSRule> getBucketCorsConfiguration(String bucketName) {
    // A null configuration yields a new mutable empty list; otherwise the SDK rules are converted
    // one model rule each.
    return Optional.ofNullable(getConnection().getBucketCrossOriginConfiguration(bucketName))
        .map(BucketCrossOriginConfiguration::getRules)
        .map(S3ModelFactory::wrapBucketCrossOriginConfigurationRules)
        .orElseGet(ArrayList::new);
  }

  @Override
  public void setBucketCorsConfiguration(String bucketName, List<CORSRule> rules) {
    // The given rules replace the bucket's entire CORS configuration.
    getConnection().setBucketCrossOriginConfiguration(bucketName,
                                                      new BucketCrossOriginConfiguration(S3ModelFactory
                                                          .unwrapBucketCrossOriginConfigurationRules(rules)));
  }

  @Override
  public void deleteBucketCorsConfiguration(String bucketName) {
    getConnection().deleteBucketCrossOriginConfiguration(bucketName);
  }

  @Override
  public List<BLCRule> getBucketLifecycleConfiguration(String bucketName) {
    BucketLifecycleConfiguration configuration = getConnection().getBucketLifecycleConfiguration(bucketName);
    // A null or rule-less configuration returns Collections.emptyList(), which is immutable,
    // unlike the mutable list the CORS getter returns.
    if (configuration == null || configuration.getRules().isEmpty()) {
      return Collections.emptyList();
    }
    return S3ModelFactory.wrapBucketLifecycleRules(configuration.getRules());
  }

  @Override
  public void setBucketLifecycleConfiguration(String bucketName, List<BLCRule> lifecycleConfigurationRules) {
    // Validate.notEmpty throws IllegalArgumentException for a null or empty list before any
    // request, so clearing rules goes through deleteBucketLifecycleConfiguration instead.
    Validate.notEmpty(lifecycleConfigurationRules,
                      "The LifecycleConfiguration Rules parameter must be specified when setting a bucket's lifeycle");
    List<com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Rule> blcRules =
        S3ModelFactory.unwrapBucketLifecycleConfigurationRules(lifecycleConfigurationRules);
    // The converted rules form a new configuration that replaces any existing lifecycle rules.
    BucketLifecycleConfiguration bucketLifecycleConfiguration = new BucketLifecycleConfiguration().withRules(blcRules);
    getConnection().setBucketLifecycleConfiguration(bucketName, bucketLifecycleConfiguration);
  }

  @Override
  public void deleteBucketLifecycleConfiguration(String bucketName) {
    getConnection().deleteBucketLifecycleConfiguration(bucketName);
  }
  
  @Override
  public BucketLoggingConfiguration getBucketLoggingConfiguration(String bucketName) {
    com.amazonaws.services.s3.model.BucketLoggingConfiguration conf = getConnection().getBucketLoggingConfiguration(bucketName);
    // Only the destination bucket and the log file prefix are copied into the model type.
    return new BucketLoggingConfiguration(conf.getDestinationBucketName(), conf.getLogFilePrefix());
  }

  @Override
  public void setBucketLoggingConfiguration(String bucketName, BucketLoggingConfiguration bucketLoggingConfiguration) {
    // The model's destination bucket and prefix are rebuilt into an SDK logging configuration for
    // the given bucket.
    getConnection()
        .setBucketLoggingConfiguration(new SetBucketLoggingConfigurationRequest(bucketName,
                                                                                new com.amazonaws.services.s3.model.BucketLoggingConfiguration(bucketLoggingConfiguration.getDestinationBucketName(),
                                                                                                                                               bucketLoggingConfiguration
                                                                                                                                                   .getLogFilePrefix())));
  }

  @Override
  public Map<String, TopicConfiguration> getBucketNotificationConfiguration(String bucketName) {
    // Conversion from the SDK notification configuration to the map is left to S3ModelFactory.
    return S3ModelFactory.wrapBucketNotification(getConnection().getBucketNotificationConfiguration(bucketName));
  }

  @Override
  public void setBucketNotificationConfiguration(String bucketName, Map<String, TopicConfiguration> topicConfigurations) {
    // The map is turned back into one SDK notification configuration, which replaces the bucket's
    // current one.
    getConnection().setBucketNotificationConfiguration(bucketName, S3ModelFactory.unwrapBucketNotification(topicConfigurations));
  }

  @Override
  public List<Map<String, String>> getBucketTaggingConfiguration(String bucketName) {
    // A missing configuration becomes an empty list, and each tag set becomes its tag map; a
    // single set holding env=prod yields [{env=prod}].
    return Optional.ofNullable(getConnection().getBucketTaggingConfiguration(bucketName))
        .map(BucketTaggingConfiguration::getAllTagSets)
        .orElseGet(ArrayList::new).stream().map(TagSet::getAllTags).collect(Collectors.toList());

  }

  @Override
  public void setBucketTaggingConfiguration(String bucketName, List<Map<String, String>> tagSets) {
    // Each map becomes one TagSet in list order, and together they replace the bucket's whole
    // tagging configuration.
    getConnection().setBucketTaggingConfiguration(bucketName,
                                                  new BucketTaggingConfiguration(tagSets.stream().map(TagSet::new)
                                                      .collect(Collectors.toList())));
  }

  @Override
  public void deleteBucketTaggingConfiguration(String bucketName) {
    getConnection().deleteBucketTaggingConfiguration(bucketName);
  }

  @Override
  public VersioningStatus getBucketVersioningConfiguration(String bucketName) {
    // The SDK status string is upper-cased to match the enum's constant names; for example
    // "Enabled" becomes "ENABLED", and a string with no matching constant makes valueOf throw
    // IllegalArgumentException.
    return VersioningStatus.valueOf(getConnection().getBucketVersioningConfiguration(bucketName).getStatus().toUpperCase());
  }

  @Override
  public void setBucketVersioningConfiguration(String bucketName, VersioningStatus versioningStatus) {
    // The enum's toString value is sent as the status string, so it has to be a status S3 accepts.
    getConnection()
        .setBucketVersioningConfiguration(new SetBucketVersioningConfigurationRequest(bucketName,
                                                                                      new BucketVersioningConfiguration()
                                                                                          .withStatus(versioningStatus.toString())));
  }

  @Override
  public BucketWebsiteConfiguration getBucketWebsiteConfiguration(String bucketName) {
    // How the SDK configuration maps onto the model, including when none is set, is decided by
    // S3ModelFactory.
    com.amazonaws.services.s3.model.BucketWebsiteConfiguration configuration = getConnection().getBucketWebsiteConfiguration(bucketName);
        return S3ModelFactory.wrapBucketWebsiteConfiguration(configuration);
  }

  @Override
  public void deleteBucketWebsiteConfiguration(String bucketName) {
    getConnection().deleteBucketWebsiteConfiguration(bucketName);
  }
  
  @Override
  public void setBucketWebsiteConfiguration(String bucketName, BucketWebsiteConfiguration bucketWebsiteConfiguration) {
    // Validate.notNull throws IllegalArgumentException before any request when no configuration is
    // given.
    Validate.notNull(bucketWebsiteConfiguration,
              "The BucketWebsiteConfiguration parameter must be specified when setting a bucket's website configuration");
    
    // The converted configuration replaces the bucket's website settings in one request.
    getConnection().setBucketWebsiteConfiguration(bucketName, S3ModelFactory.unwrapBucketWebsiteConfiguration(bucketWebsiteConfiguration));

  }
  
}
