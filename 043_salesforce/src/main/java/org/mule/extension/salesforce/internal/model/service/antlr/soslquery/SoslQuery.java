package org.mule.extension.salesforce.internal.model.service.antlr.soslquery;

import java.util.ArrayList;
import java.util.List;

/**
 * What DataSense reads of a SOSL search: the sObjects it returns.
 */
public class SoslQuery {

  private List<SoslEntity> entities = new ArrayList<>();

  public List<SoslEntity> getEntities() {
    return entities;
  }

  public void setEntities(List<SoslEntity> entities) {
    this.entities = entities;
  }
}
