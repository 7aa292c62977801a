package org.mule.extension.s3.api.model;

/**
 * The predefined S3 groups a grant can name. Constants are named like the SDK's group grantees.
 */
public enum GroupUri {
  AllUsers("http://acs.amazonaws.com/groups/global/AllUsers"),
  AuthenticatedUsers("http://acs.amazonaws.com/groups/global/AuthenticatedUsers"),
  LogDelivery("http://acs.amazonaws.com/groups/s3/LogDelivery");

  private final String groupUri;

  GroupUri(String groupUri) {
    this.groupUri = groupUri;
  }

  public String getGroupUri() {
    return groupUri;
  }
}
