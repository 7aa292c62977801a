package org.mule.extension.salesforce.api.utility;

import java.util.List;
import java.util.Calendar;
import java.io.Serializable;

/**
 * The ids of the records updated in a time window, and the last date that the window covered.
 */
public class GetUpdatedResult implements Serializable {

  private List<String> ids;
  private Calendar latestDateCovered;

  public List<String> getIds() {
    return ids;
  }

  public void setIds(List<String> ids) {
    this.ids = ids;
  }

  public Calendar getLatestDateCovered() {
    return latestDateCovered;
  }

  public void setLatestDateCovered(Calendar latestDateCovered) {
    this.latestDateCovered = latestDateCovered;
  }
}
