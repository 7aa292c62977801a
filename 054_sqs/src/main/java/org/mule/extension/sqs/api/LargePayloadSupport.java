/*
 * Holds the large-payload settings as extension parameters that the runtime fills: a bucket, a
 * size threshold with its unit, and an optional custom S3 endpoint. The settings are exposed
 * through getters only.
 */
package org.mule.extension.sqs.api;

import org.mule.extension.sqs.api.utility.DataUnit;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Settings of the large-payload support: message bodies above the threshold are stored in an S3 bucket.
 */
public class LargePayloadSupport {

  @Parameter
  @Summary("The S3 bucket where large message payloads are stored.")
  private String bucket;

  /**
   * The number has meaning only together with messageSizeThresholdUnit. With both defaults the
   * threshold is 256 KB.
   */
  @Parameter
  @Optional(defaultValue = "256")
  @Summary("Messages above this size are stored in S3.")
  private int messageSizeThreshold = 256;

  @Parameter
  @Optional(defaultValue = "KB")
  private DataUnit messageSizeThresholdUnit = DataUnit.KB;

  /**
   * When this is left unset, getCustomS3Endpoint returns null.
   */
  @Parameter
  @Optional
  @DisplayName("Custom S3 Endpoint")
  @Summary("Sets a custom S3 endpoint.")
  private String customS3Endpoint;

  public String getBucket() {
    return bucket;
  }

  public int getMessageSizeThreshold() {
    return messageSizeThreshold;
  }

  public DataUnit getMessageSizeThresholdUnit() {
    return messageSizeThresholdUnit;
  }

  public String getCustomS3Endpoint() {
    return customS3Endpoint;
  }
}
