package org.mule.extension.salesforce.api.metadata;

/**
 * The result of the upsert of one metadata component; created tells whether it was new.
 */
public class UpsertMetadataResult extends MetadataResult {

  private boolean created;

  public boolean isCreated() {
    return created;
  }

  public void setCreated(boolean created) {
    this.created = created;
  }
}
