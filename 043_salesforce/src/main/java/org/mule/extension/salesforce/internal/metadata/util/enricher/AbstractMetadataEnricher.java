/*
 * Base for enrichers bound to one described field and one DynamicObjectBuilderManager, both fixed
 * at construction. Each protected addAs method forwards that same field to the manager method of
 * the same name, so a subclass only picks which kind of entry to add. Subclasses that need more
 * can reach the field, its name and the manager through the getters.
 */
package org.mule.extension.salesforce.internal.metadata.util.enricher;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.internal.metadata.util.DynamicObjectBuilderManager;

public abstract class AbstractMetadataEnricher implements MetadataEnricher {

  /**
   * This is set once in the constructor and passed to every addAs call. No null check is made, so
   * a null field reaches the manager as is.
   */
  private final DescribeSObjectResult.Field field;
  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;

  /**
   * The constructor is protected so only subclasses can bind a field. Both arguments are stored
   * exactly as given.
   */
  protected AbstractMetadataEnricher(DescribeSObjectResult.Field field,
                                     DynamicObjectBuilderManager dynamicObjectBuilderManager) {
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

  protected DynamicObjectBuilderManager getDynamicObjectBuilderManager() {
    return dynamicObjectBuilderManager;
  }

  protected DescribeSObjectResult.Field getField() {
    return field;
  }
}
