package org.mule.extension.salesforce.api.core;

import java.io.Serializable;
import java.util.List;

/**
 * The records to retrieve, by id, and the fields to read of them.
 */
public class RetrieveRequest implements Serializable {

  private List<String> ids;
  private List<String> fields;

  public List<String> getIds() {
    return ids;
  }

  public void setIds(List<String> ids) {
    this.ids = ids;
  }

  public List<String> getFields() {
    return fields;
  }

  public void setFields(List<String> fields) {
    this.fields = fields;
  }

  @Override
  public String toString() {
    return "RetrieveRequest{ids=" + ids + ", fields=" + fields + "}";
  }
}
