package org.mule.extension.salesforce.internal.datasense.util.enricher;

import com.sforce.soap.partner.Field;

import org.mule.extension.salesforce.internal.datasense.util.DynamicObjectBuilderManager;

/**
 * Base for enrichers that add one property for a single field to the builder manager. Each add
 * method forwards the field given at construction.
 */
public abstract class AbstractMetadataEnricher
    implements MetadataEnricher {

  private final Field field;
  private final DynamicObjectBuilderManager dynamicObjectBuilderManager;

  /**
   * Both arguments may be null, as EmptyMetadataEnricher passes them. Every helper and
   * getFieldName then throws NullPointerException, so subclasses built that way must call none of
   * them.
   */
  protected AbstractMetadataEnricher(Field field, DynamicObjectBuilderManager dynamicObjectBuilderManager) {
    this.field = field;
    this.dynamicObjectBuilderManager = dynamicObjectBuilderManager;
  }

  /**
   * Adds a property for the field as a String.
   */
  protected void addAsString() {
    this.dynamicObjectBuilderManager.addAsString(field);
  }

  /**
   * Adds a property for the field as an Enum value.
   */
  protected void addAsEnum() {
    this.dynamicObjectBuilderManager.addAsEnum(field);
  }

  /**
   * Add a property associated to the field as a Pojo
   */
  protected void addAsPojo() {
    this.dynamicObjectBuilderManager.addAsPojo(field);
  }

  /**
   * Add a property associated to the field as an Address.
   */
  protected void addAsAddress() {
    this.dynamicObjectBuilderManager.addAsAddress(field);
  }

  /**
   * Add a property associated to the field as a List.
   */
  protected void addAsList() {
    this.dynamicObjectBuilderManager.addAsList(field);
  }

  /**
   * Adds field information as {@link Double}
   */
  protected void addAsDouble() {
    this.dynamicObjectBuilderManager.addAsDouble(field);
  }

  /**
   * Adds field information as {@link Integer}
   */
  protected void addAsInteger() {
    this.dynamicObjectBuilderManager.addAsInteger(field);
  }

  /**
   * Adds field information as a Date
   */
  protected void addAsDate() {
    this.dynamicObjectBuilderManager.addAsDate(field);
  }

  /**
   * Adds field information as a DateTime
   */
  protected void addAsDateTime() {
    this.dynamicObjectBuilderManager.addAsDateTime(field);
  }

  /**
   * Adds field information as {@link Boolean}
   */
  protected void addAsBoolean() {
    this.dynamicObjectBuilderManager.addAsBoolean(field);
  }

  protected String getFieldName() {
    return field.getName();
  }

  /**
   * Add a property associated to the field as a Location.
   */
  protected void addAsLocation() {
    this.dynamicObjectBuilderManager.addAsLocation(field);
  }

  /**
   * Gives subclasses the same manager that the helpers write into.
   */
  protected DynamicObjectBuilderManager getDynamicObjectBuilderManager() {
    return dynamicObjectBuilderManager;
  }

  protected Field getField() {
    return field;
  }
}
