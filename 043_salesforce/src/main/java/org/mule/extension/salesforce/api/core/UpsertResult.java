package org.mule.extension.salesforce.api.core;

import java.io.Serializable;

/**
 * The result of the upsert of one record; created tells whether the record was new.
 */
public class UpsertResult extends Result {

  private boolean created;

  public boolean isCreated() {
    return created;
  }

  public void setCreated(boolean created) {
    this.created = created;
  }
}
