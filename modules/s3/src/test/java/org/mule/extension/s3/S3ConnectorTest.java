/*
 * Drives the S3 connector's operations and sources through the runner against a local S3 front,
 * started once for the whole class. Each call runs the named operation in a fresh runner with
 * shared properties whose storageUrl points at that front. Every test works in its own randomly
 * named bucket. Results come back either bare or wrapped in a Result, and helper methods unwrap
 * them or read their streams. Failures are checked by their S3ErrorType. Source tests start a
 * delayed change on another thread while the runner waits for the resulting event.
 */
package org.mule.extension.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Runner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.s3.api.model.Bucket;
import org.mule.extension.s3.api.model.CompleteMultipartUploadResult;
import org.mule.extension.s3.api.model.Grant;
import org.mule.extension.s3.api.model.MultipartUploadListing;
import org.mule.extension.s3.api.model.PartListing;
import org.mule.extension.s3.api.model.S3ObjectSummary;
import org.mule.extension.s3.api.model.S3VersionSummary;
import org.mule.extension.s3.api.model.UploadPartResult;
import org.mule.extension.s3.api.model.VersioningStatus;
import org.mule.extension.s3.internal.error.S3ErrorType;
import org.mule.extension.s3.internal.error.S3ExceptionHandler;
import org.mule.extension.s3.internal.extension.S3Connector;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

import s3front.LocalS3;

/** The connector's jobs through the runner, against s3proxy and ElasticMQ behind the S3 front. */
class S3ConnectorTest {

  /**
   * Started in start and closed in stop; shared by every test.
   */
  private static LocalS3 local;
  private static Properties props;
  /**
   * The first eight characters of a random UUID, so bucket names differ between tests and runs.
   * The field is not final because one test lengthens the name.
   */
  private String bucket = "b-" + UUID.randomUUID().toString().substring(0, 8);

  @BeforeAll
  static void start() throws Exception {
    // Suppresses the AWS SDK v1 deprecation notice.
    System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
    // Port 0 is passed through unchanged, and the URL the server reports is then written into
    // storageUrl.
    local = new LocalS3(0);
    props = Runner.load(java.nio.file.Path.of("example.properties"));
    props.setProperty("storageUrl", local.getUrl());
  }

  @AfterAll
  static void stop() throws Exception {
    local.close();
  }

  /**
   * Parameters are alternating name and value. Each call runs in its own runner, so no connection
   * state carries over between calls.
   */
  private static Object call(String operation, Object... nameValues) throws Exception {
    Map<String, Object> parameters = new HashMap<>();
    for (int i = 0; i < nameValues.length; i += 2) {
      parameters.put((String) nameValues[i], nameValues[i + 1]);
    }
    return Runner.run(S3Connector.class, props, operation, parameters);
  }

  private void put(String key, String content) throws Exception {
    call("createObject", "bucketName", bucket, "key", key, "objectContent", stream(content));
  }

  private static InputStream stream(String content) {
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads the whole output stream of a Result and decodes it as UTF-8.
   */
  private static String text(Object result) throws Exception {
    return new String(((InputStream) ((Result<?, ?>) result).getOutput()).readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * Unwraps a Result, or returns any other value unchanged. The cast is unchecked, so a wrong type
   * only fails where the caller uses the value.
   */
  @SuppressWarnings("unchecked")
  private static <T> T output(Object result) {
    return (T) (result instanceof Result ? ((Result<?, ?>) result).getOutput() : result);
  }

  /**
   * Requires a ModuleException and answers its type as an S3ErrorType.
   */
  private static S3ErrorType errorOf(Executable call) {
    return (S3ErrorType) assertThrows(ModuleException.class, call::run).getType();
  }

  /**
   * Lets test lambdas throw checked exceptions; errorOf adapts it to JUnit's own Executable
   * through a method reference.
   */
  private interface Executable {

    void run() throws Exception;
  }

  @Test
  void bucketsAreCreatedListedLocatedAndDeleted() throws Exception {
    call("createBucket", "bucketName", bucket);
    assertTrue(((List<Bucket>) output(call("listBuckets"))).stream().anyMatch(b -> b.getName().equals(bucket)));
    // A bucket created without a region reports "US". One created in US_WEST_2 reports
    // "us-west-2", and a listing with that region contains only that bucket.
    assertEquals("US", call("getBucketLocation", "bucketName", bucket));
    call("createBucket", "bucketName", bucket + "-w", "region", "US_WEST_2");
    assertEquals("us-west-2", call("getBucketLocation", "bucketName", bucket + "-w"));
    assertEquals(List.of(bucket + "-w"), ((List<Bucket>) call("listBuckets", "region", "US_WEST_2")).stream()
        .map(Bucket::getName).toList());
    put("a.txt", "x");
    // A bucket that still holds an object refuses a plain delete. With force set, the delete
    // removes it together with its contents, and later listing fails as NO_SUCH_BUCKET.
    assertEquals(S3ErrorType.BUCKET_NOT_EMPTY, errorOf(() -> call("deleteBucket", "bucketName", bucket)));
    call("deleteBucket", "bucketName", bucket, "force", true);
    assertEquals(S3ErrorType.NO_SUCH_BUCKET, errorOf(() -> call("listObjects", "bucketName", bucket)));
  }

  @Test
  void bucketPolicyAndAcl() throws Exception {
    call("createBucket", "bucketName", bucket);
    String policy = "{\"Version\":\"2012-10-17\",\"Statement\":[]}";
    call("setBucketPolicy", "bucketName", bucket, "policyText", policy);
    assertEquals(policy, call("getBucketPolicy", "bucketName", bucket));
    call("deleteBucketPolicy", "bucketName", bucket);
    // Once the policy is deleted, reading it answers null rather than failing.
    assertEquals(null, call("getBucketPolicy", "bucketName", bucket));
    // The owner id is taken from the first listed bucket and is reused in the ACL owner and its
    // FULL_CONTROL grant.
    String owner = ((List<Bucket>) call("listBuckets")).get(0).getOwner().getId();
    call("setBucketAcl", "bucketName", bucket, "owner", "{\"id\":\"" + owner + "\"}", "grants",
         "[{\"grantee\":{\"typeIdentifier\":\"URI\",\"groupUri\":\"AllUsers\"},\"permission\":\"READ\"},"
             + "{\"grantee\":{\"typeIdentifier\":\"ID\",\"identifier\":\"" + owner + "\"},\"permission\":\"FULL_CONTROL\"}]");
    List<Grant> grants = output(call("getBucketAcl", "bucketName", bucket));
    // Passes if at least one group grantee holds READ.
    assertTrue(grants.stream().anyMatch(g -> g.getGrantee().getGroupUri() != null && "READ".equals(g.getPermission().name())));
  }

  @Test
  void bucketConfigurationsAreSetReadAndDeleted() throws Exception {
    call("createBucket", "bucketName", bucket);
    call("setBucketCorsConfiguration", "bucketName", bucket, "rules",
         "[{\"id\":\"r1\",\"allowedMethods\":[\"GET\"],\"allowedOrigins\":[\"*\"]}]");
    assertEquals(1, ((List<?>) call("getBucketCorsConfiguration", "bucketName", bucket)).size());
    call("deleteBucketCorsConfiguration", "bucketName", bucket);
    // After the CORS rules are deleted, the read answers an empty list rather than failing.
    assertTrue(((List<?>) call("getBucketCorsConfiguration", "bucketName", bucket)).isEmpty());
    call("setBucketLifecycleConfiguration", "bucketName", bucket, "lifecycleConfigurationRules",
         "[{\"id\":\"exp\",\"prefix\":\"logs/\",\"status\":\"Enabled\",\"expirationInDays\":30}]");
    assertEquals(1, ((List<?>) call("getBucketLifecycleConfiguration", "bucketName", bucket)).size());
    call("deleteBucketLifecycleConfiguration", "bucketName", bucket);
    call("setBucketLoggingConfiguration", "bucketName", bucket, "bucketLoggingConfiguration",
         "{\"destinationBucketName\":\"" + bucket + "\",\"logFilePrefix\":\"log/\"}");
    // Only checks that the read returns a value; a null result would fail on toString.
    assertTrue(call("getBucketLoggingConfiguration", "bucketName", bucket).toString() != null);
    call("setBucketNotificationConfiguration", "bucketName", bucket, "topicConfigurations",
         "{\"t\":{\"topicARN\":\"arn:aws:sns:us-east-1:000000000000:t\",\"events\":[\"s3:ObjectCreated:*\"]}}");
    // The notification configuration comes back as a map keyed by the configuration name "t". The
    // assertion compares only its topic ARN.
    assertEquals(Map.of("t", "arn:aws:sns:us-east-1:000000000000:t"),
                 Map.of("t", ((Map<String, org.mule.extension.s3.api.model.TopicConfiguration>) call(
                     "getBucketNotificationConfiguration", "bucketName", bucket)).get("t").getTopicARN()));
    call("setBucketTaggingConfiguration", "bucketName", bucket, "tagSets", "[{\"env\":\"dev\"}]");
    assertEquals(List.of(Map.of("env", "dev")), call("getBucketTaggingConfiguration", "bucketName", bucket));
    call("deleteBucketTaggingConfiguration", "bucketName", bucket);
    // A new bucket reports versioning OFF until it is enabled.
    assertEquals(VersioningStatus.OFF, call("getBucketVersioningConfiguration", "bucketName", bucket));
    call("setBucketVersioningConfiguration", "bucketName", bucket, "versioningStatus", "ENABLED");
    assertEquals(VersioningStatus.ENABLED, call("getBucketVersioningConfiguration", "bucketName", bucket));
    call("setBucketWebsiteConfiguration", "bucketName", bucket, "bucketWebsiteConfiguration",
         "{\"indexDocumentSuffix\":\"index.html\",\"routingRules\":[]}");
    assertEquals("index.html", ((org.mule.extension.s3.api.model.BucketWebsiteConfiguration) call(
        "getBucketWebsiteConfiguration", "bucketName", bucket)).getIndexDocumentSuffix());
    call("deleteBucketWebsiteConfiguration", "bucketName", bucket);
  }

  @Test
  void objectsAreWrittenReadCopiedAndDeleted() throws Exception {
    call("createBucket", "bucketName", bucket);
    call("createObject", "bucketName", bucket, "key", "a.txt", "objectContent", stream("hello"),
         "contentType", "text/plain", "userMetadata", "{\"k\":\"v\"}");
    assertEquals("hello", text(call("getObject", "bucketName", bucket, "key", "a.txt")));
    assertEquals(Map.of("k", "v"), ((org.mule.extension.s3.api.group.ObjectMetadataParameterGroup) call(
        "getObjectMetadata", "bucketName", bucket, "key", "a.txt")).getUserMetadata());
    // No destination bucket is given, and the copy is read from the same bucket.
    call("copyObject", "sourceBucketName", bucket, "sourceKey", "a.txt", "destinationKey", "b.txt");
    assertEquals("hello", text(call("getObject", "bucketName", bucket, "key", "b.txt")));
    call("setObjectStorageClass", "bucketName", bucket, "key", "b.txt", "storageClass", "REDUCED_REDUNDANCY");
    put("c.txt", "c");
    call("deleteObject", "bucketName", bucket, "key", "c.txt");
    assertEquals(S3ErrorType.NO_SUCH_KEY, errorOf(() -> call("getObject", "bucketName", bucket, "key", "c.txt")));
    // After both remaining keys are removed, listing answers an empty list.
    call("deleteObjects", "bucketName", bucket, "keys", "[{\"value\":\"a.txt\"},{\"value\":\"b.txt\"}]");
    assertTrue(((List<?>) call("listObjects", "bucketName", bucket)).isEmpty());
  }

  /**
   * Runs without the server. The error code MalformedACLError must map to MALFORMED_ACL_ERROR,
   * with the acronym ACL kept as one word.
   */
  @Test
  void errorCodesWithAnAcronymReachTheirErrorType() {
    AmazonS3Exception malformedAcl = new AmazonS3Exception("The XML you provided was not well-formed");
    malformedAcl.setErrorCode("MalformedACLError");
    assertEquals(S3ErrorType.MALFORMED_ACL_ERROR,
                 ((ModuleException) new S3ExceptionHandler().enrichException(malformedAcl)).getType());
  }

  @Test
  void objectAclAndPresignedUri() throws Exception {
    call("createBucket", "bucketName", bucket);
    put("a.txt", "signed");
    String owner = ((List<Bucket>) call("listBuckets")).get(0).getOwner().getId();
    call("setObjectAcl", "bucketName", bucket, "key", "a.txt", "owner", "{\"id\":\"" + owner + "\"}", "grants",
         "[{\"grantee\":{\"typeIdentifier\":\"ID\",\"identifier\":\"" + owner + "\"},\"permission\":\"FULL_CONTROL\"}]");
    List<Grant> grants = output(call("getObjectAcl", "bucketName", bucket, "key", "a.txt"));
    assertEquals(owner, grants.get(0).getGrantee().getIdentifier());
    // The presigned URI is fetched by a plain HttpClient with no credentials, and it still returns
    // the object's body.
    String uri = (String) call("createObjectPresignedUri", "bucketName", bucket, "key", "a.txt", "method", "GET");
    assertEquals("signed", HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString()).body());
  }

  @Test
  void listingsReadEveryPage() throws Exception {
    call("createBucket", "bucketName", bucket);
    put("a", "1");
    put("b", "2");
    put("c", "3");
    // maxKeys is 1, yet all three keys come back, so the operation reads every page of the
    // listing.
    List<S3ObjectSummary> objects = output(call("listObjects", "bucketName", bucket, "maxKeys", 1));
    assertEquals(List.of("a", "b", "c"), objects.stream().map(S3ObjectSummary::getKey).toList());
    List<S3VersionSummary> versions = output(call("listVersions", "bucketName", bucket, "prefix", "b"));
    assertEquals(List.of("b"), versions.stream().map(S3VersionSummary::getKey).toList());
  }

  @Test
  void multipartUploadIsAssembledFromItsParts() throws Exception {
    call("createBucket", "bucketName", bucket);
    put("tail.txt", "-tail");
    String uploadId = (String) call("initiateMultipartUpload", "bucketName", bucket, "key", "big.bin");
    // 5 * 1024 * 1024 = 5,242,880 zero bytes. S3 requires every part except the last to be at
    // least 5 MiB.
    byte[] first = new byte[5 * 1024 * 1024];
    UploadPartResult part1 = (UploadPartResult) call("uploadPart", "bucketName", bucket, "key", "big.bin", "uploadId",
                                                     uploadId, "partNumber", 1, "partSize", (long) first.length,
                                                     "content", new ByteArrayInputStream(first));
    // Part 2 is copied from tail.txt, which holds the 5 bytes "-tail".
    call("uploadPartCopy", "sourceBucketName", bucket, "sourceKey", "tail.txt", "destinationBucketName", bucket,
         "destinationKey", "big.bin", "uploadId", uploadId, "partNumber", 2);
    assertEquals(uploadId, ((MultipartUploadListing) call("listMultipartUploads", "bucketName", bucket))
        .getMultipartUploads().get(0).getUploadId());
    PartListing parts = (PartListing) call("listParts", "bucketName", bucket, "key", "big.bin", "uploadId", uploadId);
    assertEquals(2, parts.getParts().size());
    // Part 1's ETag comes from its upload result and part 2's from the part listing.
    call("completeMultipartUpload", "bucketName", bucket, "key", "big.bin", "uploadId", uploadId, "partETags",
         "[{\"partNumber\":1,\"etag\":\"" + part1.getEtag() + "\"},{\"partNumber\":2,\"etag\":\""
             + parts.getParts().get(1).getETag() + "\"}]");
    // 5,242,880 + 5 = 5,242,885 bytes, the two parts joined in order.
    assertEquals(first.length + 5L, ((org.mule.extension.s3.api.group.ObjectMetadataParameterGroup) call(
        "getObjectMetadata", "bucketName", bucket, "key", "big.bin")).getContentLength());
    String aborted = (String) call("initiateMultipartUpload", "bucketName", bucket, "key", "x.bin");
    call("abortMultipartUpload", "bucketName", bucket, "key", "x.bin", "uploadId", aborted);
    assertTrue(((MultipartUploadListing) call("listMultipartUploads", "bucketName", bucket)).getMultipartUploads()
        .stream().noneMatch(upload -> upload.getUploadId().equals(aborted)));
  }

  @Test
  void sourcesReceiveTheBucketsEvents() throws Exception {
    call("createBucket", "bucketName", bucket);
    assertEquals("new.txt", firstEvent("new-object-trigger", () -> put("new.txt", "n")));
    assertEquals("new.txt", firstEvent("deleted-object-trigger",
                                       () -> call("deleteObject", "bucketName", bucket, "key", "new.txt")));
  }

  /**
   * The name becomes 10 + 8 + 40 = 58 characters long and contains dots.
   */
  @Test
  void sourceStartsOnALongBucketNameWithDots() throws Exception {
    bucket = bucket + ".events." + "x".repeat(40);
    call("createBucket", "bucketName", bucket);
    assertEquals("new.txt", firstEvent("new-object-trigger", () -> put("new.txt", "n")));
  }

  /**
   * The change thread sleeps 3 seconds before running the change, giving the source time to start.
   * The runner meanwhile waits for one event, with 20000 as its limit. join in the finally block
   * lets the change finish before the next test. The key of the first event's object summary is
   * returned.
   */
  private String firstEvent(String source, Executable change) throws Exception {
    Thread changer = new Thread(() -> {
      try {
        Thread.sleep(3000);
        change.run();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    changer.start();
    try (Runner runner = new Runner(S3Connector.class, props)) {
      List<Result<?, ?>> events = runner.source(source, Map.of("bucketName", bucket), 1, 20000);
      return ((S3ObjectSummary) events.get(0).getOutput()).getKey();
    } finally {
      changer.join();
    }
  }

  @Test
  void blankKeysAreRefusedOnConnect() throws Exception {
    // Copies every shared property and then blanks only secretKey, leaving the shared props
    // untouched.
    Properties blank = new Properties();
    blank.putAll(props);
    blank.setProperty("secretKey", "");
    ConnectionException e = assertThrows(ConnectionException.class, () -> Runner.run(S3Connector.class, blank,
                                                                                      "listBuckets", Map.of()));
    assertEquals("Access Key or Secret Key is blank", e.getMessage());
  }
}
