/*
 * Wraps one Salesforce field and a DynamicObjectBuilderManager and gives subclasses one-line
 * helpers, each passing that field to the manager's matching addAs method. A concrete enricher
 * implements enrich by calling the helper for the shape it wants, as ReferenceMetadataEnricher
 * does with addAsReference.
 */
package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

public abstract class AbstractMetadataEnricher implements MetadataEnricher {

  /**
   * Fixed at construction; every helper forwards this same field, so an enricher can only register
   * the field it was built for.
   */
  private final Field field;
  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;

  protected AbstractMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    this.field = field;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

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

  protected void addAsReference() {
    dynamicObjectBuilderManager.addAsReference(field);
  }

  protected String getFieldName() {
    return field.getName();
  }

  protected void addAsLocation() {
    dynamicObjectBuilderManager.addAsLocation(field);
  }

  /**
   * Lets subclasses reach manager methods for which this class has no helper.
   */
  protected DynamicObjectBuilderManager getDynamicObjectBuilderManager() {
    return dynamicObjectBuilderManager;
  }

  protected Field getField() {
    return field;
  }

}
