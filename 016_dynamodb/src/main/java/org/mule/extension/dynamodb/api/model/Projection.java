/*
 * Serializable bean that pairs a projection type with the names of non-key attributes. Both are
 * set through setters and stay null until then.
 */
package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;

/**
 * Attributes copied from the table into an index.
 */
public class Projection implements Serializable {

  private static final long serialVersionUID = 1L;

  private List<String> nonKeyAttributes;
  private ProjectionType projectionType;

  public Projection() {}

  public List<String> getNonKeyAttributes() {
    return nonKeyAttributes;
  }

  /**
   * Stored as given, without a copy, so the caller's list and this bean share any later changes.
   */
  public void setNonKeyAttributes(List<String> nonKeyAttributes) {
    this.nonKeyAttributes = nonKeyAttributes;
  }

  public ProjectionType getProjectionType() {
    return projectionType;
  }

  public void setProjectionType(ProjectionType projectionType) {
    this.projectionType = projectionType;
  }
}
