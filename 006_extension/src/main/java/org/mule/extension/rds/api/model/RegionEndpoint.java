/*
 * Enum of region ids with one string per constant. Each constant name is its id in upper case
 * without hyphens, so EUWEST3 holds eu-west-3.
 */
package org.mule.extension.rds.api.model;

/**
 * The AWS regions a connection can use, each with its region id.
 */
public enum RegionEndpoint {

  USEAST1("us-east-1"), USEAST2("us-east-2"), USWEST1("us-west-1"), USWEST2("us-west-2"), CACENTRAL1("ca-central-1"),
  SAEAST1("sa-east-1"), EUWEST1("eu-west-1"), EUWEST2("eu-west-2"), EUWEST3("eu-west-3"), EUCENTRAL1("eu-central-1"),
  EUNORTH1("eu-north-1"), APSOUTH1("ap-south-1"), APNORTHEAST1("ap-northeast-1"), APNORTHEAST2("ap-northeast-2"),
  APSOUTHEAST1("ap-southeast-1"), APSOUTHEAST2("ap-southeast-2");

  private final String region;

  RegionEndpoint(String region) {
    this.region = region;
  }

  /**
   * Enum.valueOf takes the constant name, not this id, so valueOf("us-east-1") throws; compare
   * getRegion() to look a constant up by id.
   */
  public String getRegion() {
    return region;
  }
}
