package org.mule.extension.salesforce.api.param;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A merge: the sObject type, the master record that is kept and the ids of the records merged into it.
 */
public class MergeRecord implements Serializable {

  private String type;
  private Map<String, Object> masterRecord;
  private List<String> ids;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Map<String, Object> getMasterRecord() {
    return masterRecord;
  }

  public void setMasterRecord(Map<String, Object> masterRecord) {
    this.masterRecord = masterRecord;
  }

  public List<String> getIds() {
    return ids;
  }

  public void setIds(List<String> ids) {
    this.ids = ids;
  }
}
