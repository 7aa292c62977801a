package org.mule.extension.salesforce.api.bulk;

import java.io.Serializable;

/**
 * A record that a Bulk API 2.0 job failed to process, with the error.
 */
public class JobFailedRecordResults implements Serializable {

  private String id;
  private String errorMessage;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
