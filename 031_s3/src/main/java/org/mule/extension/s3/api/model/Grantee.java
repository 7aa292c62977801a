/*
 * Serializable bean describing who a grant is for: a type identifier, an identifier string, a
 * display name and an optional predefined group. Each field is set and returned independently,
 * with no check here that links them to the chosen type, and all are null until set.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * Who a grant is for: a canonical user id, an e-mail address or a predefined group.
 */
public class Grantee implements Serializable {

  private static final long serialVersionUID = 1L;

  private GranteeType typeIdentifier;
  private String identifier;
  private String displayName;
  /**
   * Holds a GroupUri constant, whose getGroupUri supplies the full group address.
   */
  private GroupUri groupUri;

  public Grantee() {}

  public GranteeType getTypeIdentifier() {
    return typeIdentifier;
  }

  public void setTypeIdentifier(GranteeType typeIdentifier) {
    this.typeIdentifier = typeIdentifier;
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public GroupUri getGroupUri() {
    return groupUri;
  }

  public void setGroupUri(GroupUri groupUri) {
    this.groupUri = groupUri;
  }
}
