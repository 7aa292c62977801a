package org.mule.extension.salesforce.api.bulk;

import java.io.Serializable;

/**
 * A record that a Bulk API 2.0 job processed: its id and whether it was created.
 */
public class JobSuccessfulRecordResult implements Serializable {

  private String id;
  private boolean created;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isCreated() {
    return created;
  }

  public void setCreated(boolean created) {
    this.created = created;
  }
}
