package org.mule.extension.salesforce.internal.model.service.antlr.nativequery;

import java.util.ArrayList;
import java.util.List;

/**
 * What DataSense reads of a SOQL query: the fields selected, the sObject read, and the sub-queries of its relationships.
 */
public class SoqlQuery {

  private final List<SoqlField> fields = new ArrayList<>();
  private final List<SoqlQuery> innerQueries = new ArrayList<>();
  private SoqlFrom from;

  public void addField(SoqlField field) {
    fields.add(field);
  }

  public void addQuery(SoqlQuery query) {
    innerQueries.add(query);
  }

  public List<SoqlField> getFields() {
    return fields;
  }

  public List<SoqlQuery> getInnerQueries() {
    return innerQueries;
  }

  public SoqlFrom getFrom() {
    return from;
  }

  public void setFrom(SoqlFrom from) {
    this.from = from;
  }
}
