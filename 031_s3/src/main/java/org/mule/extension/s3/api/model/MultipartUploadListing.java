/*
 * Serializable bean for one page of a multipart upload listing: the request's filters (bucket,
 * prefix, delimiter, encoding type, key and upload id markers, maximum uploads), the uploads
 * found, the common prefixes, and where the next page starts. Every field is set separately
 * through its setter after the no-argument constructor. The truncated flag and the two next
 * markers go together for paging: when truncated is true, a further request starting at
 * nextKeyMarker and nextUploadIdMarker continues the listing.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * A page of multipart uploads in progress.
 */
public class MultipartUploadListing implements Serializable {

  private static final long serialVersionUID = 1L;

  private String bucketName;
  /**
   * Key prefixes grouped by the delimiter, listed once each instead of the uploads under them.
   */
  private List<String> commonPrefixes;
  private String delimiter;
  /**
   * Kept as text rather than EncodingType; EncodingType.URL.getValue() gives "url" and NOT_ENCODED
   * gives null.
   */
  private String encodingType;
  private String keyMarker;
  /**
   * A primitive int, so it reads 0 until set.
   */
  private int maxUploads;
  private String nextKeyMarker;
  private String nextUploadIdMarker;
  private String prefix;
  /**
   * A primitive boolean defaulting to false; its getter follows the isX pattern instead of getX.
   */
  private boolean truncated;
  private String uploadIdMarker;
  /**
   * The list reference is stored and returned without copying.
   */
  private List<MultipartUpload> multipartUploads;

  public MultipartUploadListing() {}

  public String getBucketName() {
    return bucketName;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public List<String> getCommonPrefixes() {
    return commonPrefixes;
  }

  public void setCommonPrefixes(List<String> commonPrefixes) {
    this.commonPrefixes = commonPrefixes;
  }

  public String getDelimiter() {
    return delimiter;
  }

  public void setDelimiter(String delimiter) {
    this.delimiter = delimiter;
  }

  public String getEncodingType() {
    return encodingType;
  }

  public void setEncodingType(String encodingType) {
    this.encodingType = encodingType;
  }

  public String getKeyMarker() {
    return keyMarker;
  }

  public void setKeyMarker(String keyMarker) {
    this.keyMarker = keyMarker;
  }

  public int getMaxUploads() {
    return maxUploads;
  }

  public void setMaxUploads(int maxUploads) {
    this.maxUploads = maxUploads;
  }

  public String getNextKeyMarker() {
    return nextKeyMarker;
  }

  public void setNextKeyMarker(String nextKeyMarker) {
    this.nextKeyMarker = nextKeyMarker;
  }

  public String getNextUploadIdMarker() {
    return nextUploadIdMarker;
  }

  public void setNextUploadIdMarker(String nextUploadIdMarker) {
    this.nextUploadIdMarker = nextUploadIdMarker;
  }

  public String getPrefix() {
    return prefix;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public void setTruncated(boolean truncated) {
    this.truncated = truncated;
  }

  public String getUploadIdMarker() {
    return uploadIdMarker;
  }

  public void setUploadIdMarker(String uploadIdMarker) {
    this.uploadIdMarker = uploadIdMarker;
  }

  public List<MultipartUpload> getMultipartUploads() {
    return multipartUploads;
  }

  public void setMultipartUploads(List<MultipartUpload> multipartUploads) {
    this.multipartUploads = multipartUploads;
  }
}
