package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.Identity} AWS DyanmoDB DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class Identity implements Serializable {

  /**
   * Either field may be null. In equals and hashCode, two null values count as matching.
   */
  private String principalId;
  private String type;

  public Identity() {}

  /**
   * @param principalId The unique user ID associated with the identity that made the call.
   * @param type The type of the identity.
   */
  public Identity(String principalId, String type) {
    this.principalId = principalId;
    this.type = type;
  }

  /**
   * @return The unique user ID associated with the identity that made the call.
   */
  public String getPrincipalId() {
    return principalId;
  }

  /**
   * @return The type of the identity.
   */
  public String getType() {
    return type;
  }

  /**
   * @param principalId The unique user ID associated with the identity that made the call.
   */
  public void setPrincipalId(String principalId) {
    this.principalId = principalId;
  }

  /**
   * @param type The type of the identity.
   */
  public void setType(String type) {
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Identity identity = (Identity) o;
    // Same principalId with a different type is not equal. Both fields must match.
    return Objects.equals(principalId, identity.principalId) &&
        Objects.equals(type, identity.type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(principalId, type);
  }
}
