package org.mule.extension.salesforce.api.utility;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * A record deleted in the window asked for, with the time of its deletion.
 */
public class DeletedRecord implements Serializable {

  private String id;
  private LocalDateTime deletedDate;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public LocalDateTime getDeletedDate() {
    return deletedDate;
  }

  public void setDeletedDate(LocalDateTime deletedDate) {
    this.deletedDate = deletedDate;
  }
}
