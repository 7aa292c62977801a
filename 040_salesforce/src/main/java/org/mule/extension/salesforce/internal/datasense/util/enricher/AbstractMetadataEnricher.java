/*
 * Holds one field description and one builder manager, and gives subclasses one-line helpers that
 * pass that same field to the matching add method of the manager. A subclass implements enrich by
 * calling a single helper. The reference enricher also reads the field and manager through the
 * getters so it can build nested types.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;
import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO.FieldDTO;

public abstract class AbstractMetadataEnricher implements MetadataEnricher {

  private final FieldDTO field;
  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;

  protected AbstractMetadataEnricher(FieldDTO field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    this.field = field;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

  /**
   * Each helper passes the stored field unchanged, so the type the field gets in the built object
   * depends only on which helper the subclass calls.
   */
  protected void addAsString() {
    dynamicObjectBuilderManager.addAsString(field);
  }

  protected void addAsEnum() {
    dynamicObjectBuilderManager.addAsEnum(field);
  }

  protected void addAsPojo() {
    dynamicObjectBuilderManager.addAsPojo(field);
  }

  protected void addAsAddress() {
    dynamicObjectBuilderManager.addAsAddress(field);
  }

  protected void addAsList() {
    dynamicObjectBuilderManager.addAsList(field);
  }

  protected void addAsDouble() {
    dynamicObjectBuilderManager.addAsDouble(field);
  }

  protected void addAsInteger() {
    dynamicObjectBuilderManager.addAsInteger(field);
  }

  protected void addAsDate() {
    dynamicObjectBuilderManager.addAsDate(field);
  }

  protected void addAsDateTime() {
    dynamicObjectBuilderManager.addAsDateTime(field);
  }

  protected void addAsBoolean() {
    dynamicObjectBuilderManager.addAsBoolean(field);
  }

  /**
   * Used in the reference enricher's log messages.
   */
  protected String getFieldName() {
    return field.getName();
  }

  protected void addAsLocation() {
    dynamicObjectBuilderManager.addAsLocation(field);
  }

  /**
   * Exposed so the reference enricher can add complex elements to the same builder.
   */
  protected DynamicObjectBuilderManager getDynamicObjectBuilderManager() {
    return dynamicObjectBuilderManager;
  }

  protected FieldDTO getField() {
    return field;
  }
}
