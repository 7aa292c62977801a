/*
 * Turns Salesforce field descriptions into entries of one ObjectTypeBuilder supplied by the
 * caller, and getMetadata builds whatever has been added by then. Each addAs method adds one entry
 * whose key and id are the field name and whose label is the field label, choosing a string,
 * number, boolean, date, time, enum, array, any or nested object value. addSimpleTypeFields does
 * the same by switching on the field type, but writes into a builder passed to it. Whether an
 * entry is required comes from isRequired, which uses the two settings fixed by the constructor
 * used.
 */
package org.mule.extension.salesforce.internal.metadata.util;

import static org.mule.metadata.java.api.JavaTypeLoader.JAVA;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.model.MetadataType;

/**
 * This class process dynamic object metadata building.
 *
 */
public class DynamicObjectBuilderManager {

  /**
   * The sub-keys used by addAsLocation; addAsAddress writes the same latitude and longitude keys
   * as literals.
   */
  private static final String LATITUDE = "latitude";

  private static final String LONGITUDE = "longitude";

  private static final String LATITUDE_LABEL = "Latitude";

  private static final String LONGITUDE_LABEL = "Longitude";

  /**
   * When true, a field flagged required in its own description is marked required; it stays false
   * unless the two-argument boolean constructor sets it.
   */
  private boolean setRequiredFields;
  /**
   * Names that are marked required whatever their description says; the list constructor keeps the
   * caller's list object itself, so later changes to it change isRequired.
   */
  private List<String> customRequiredFieldsNames;
  private ObjectTypeBuilder dynamicObjectBuilder;

  /**
   * With no custom names and setRequiredFields false, isRequired returns false for every field.
   */
  public DynamicObjectBuilderManager(ObjectTypeBuilder dynamicObjectBuilder) {
    this.dynamicObjectBuilder = dynamicObjectBuilder;
    customRequiredFieldsNames = new ArrayList<>();
  }

  /**
   * Only the descriptions' own required flags count here, since the custom name list starts empty.
   */
  public DynamicObjectBuilderManager(ObjectTypeBuilder dynamicObjectBuilder, boolean setRequiredFields) {
    this(dynamicObjectBuilder);
    this.setRequiredFields = setRequiredFields;
  }

  /**
   * setRequiredFields stays false, so only listed names are required: with a list of "Id", field
   * Id is required and a description-required Name is not.
   */
  public DynamicObjectBuilderManager(ObjectTypeBuilder dynamicObjectBuilder, List<String> customRequiredFields) {
    this.dynamicObjectBuilder = dynamicObjectBuilder;
    this.customRequiredFieldsNames = customRequiredFields;
  }

  public void addAsString(Field field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value().stringType()
        .id(field.getName());
  }

  /**
   * Picklist entries become the enum values in their given order; for example, entries Hot and
   * Warm give an enum of exactly those two strings.
   */
  public void addAsEnum(Field field) {
    StringTypeBuilder enumMetaDataBuilder = dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value().stringType()
        .id(field.getName());

    // With an empty picklist, the entry stays a plain string without enum values.
    if (!field.getPicklistValues().isEmpty()) {
      String[] values = new String[field.getPicklistValues().size()];
      int i = 0;
      for (Field.PickListEntry picklistEntry : field.getPicklistValues()) {
        values[i] = picklistEntry.getValue();
        i++;
      }
      enumMetaDataBuilder.enumOf(values);
    }
  }

  public void addAsPojo(Field field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value().anyType()
        .id(field.getName());
  }

  /**
   * Adds a nested object with nine sub-fields: latitude and longitude as numbers, and city,
   * country, countryCode, postalCode, state, stateCode and street as strings. Each sub-field is
   * required exactly when the address field itself is.
   */
  public void addAsAddress(Field field) {
    ObjectTypeBuilder addressBuilder = dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field)).value()
        .objectType()
        .id(field.getName());

    addressBuilder.addField()
        .key("city")
        .label("City")
        .required(isRequired(field)).value()
        .stringType().id("city");
    addressBuilder.addField()
        .key("country")
        .label("Country")
        .required(isRequired(field)).value()
        .stringType().id("country");
    addressBuilder.addField()
        .key("countryCode")
        .label("Country code")
        .required(isRequired(field)).value()
        .stringType().id("countryCode");
    addressBuilder.addField()
        .key("latitude")
        .label("Latitude")
        .required(isRequired(field)).value()
        .numberType().id("latitude");
    addressBuilder.addField()
        .key("longitude")
        .label("Longitude")
        .required(isRequired(field)).value()
        .numberType().id("longitude");
    addressBuilder.addField()
        .key("postalCode")
        .label("Postal code")
        .required(isRequired(field)).value()
        .stringType().id("postalCode");
    addressBuilder.addField()
        .key("state")
        .label("State")
        .required(isRequired(field)).value()
        .stringType().id("state");
    addressBuilder.addField()
        .key("stateCode")
        .label("State code")
        .required(isRequired(field)).value()
        .stringType().id("stateCode");
    addressBuilder.addField()
        .key("street")
        .label("Street")
        .required(isRequired(field)).value()
        .stringType()
        .id("street");
  }

  /**
   * A field is only added when it names at least one referenced object type; otherwise nothing is
   * added. The entry is a string and carries no label or id.
   */
  public void addAsReference(Field field) {
    List<String> references = field.getReferenceTo();
    if (references != null && !references.isEmpty()) {
      dynamicObjectBuilder.addField()
          .key(field.getName())
          .required(isRequired(field))
          .value()
          .stringType();
    }
  }

  /**
   * Writes into the builder argument, which shadows the field of the same name, while requiredness
   * still comes from this manager's settings.
   */
  public void addSimpleTypeFields(ObjectTypeBuilder dynamicObjectBuilder, Field field) {
    Field.FieldType fieldType = field.getType();
    switch (fieldType) {
      case BOOLEAN:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().booleanType()
            .id(field.getName());
        break;
      // DOUBLE, INT and LONG all map to the same number type, so their precision is not kept in
      // the metadata.
      case DOUBLE:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().numberType()
            .id(field.getName());
        break;
      case INT:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().numberType()
            .id(field.getName());
        break;
      case LONG:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().numberType()
            .id(field.getName());
        break;
      case STRING:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().stringType()
            .id(field.getName());
        break;
      // These three picklist kinds become plain strings here, without the enum values that
      // addAsEnum adds.
      case COMBOBOX:
      case MULTIPICKLIST:
      case PICKLIST:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().stringType()
            .id(field.getName());
        break;
      case ANYTYPE:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().anyType()
            .id(field.getName());
        break;
      case DATE:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().dateType()
            .id(field.getName());
        break;
      case DATETIME:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().dateTimeType()
            .id(field.getName());
        break;
      case TIME:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .required(isRequired(field))
            .value().timeType()
            .id(field.getName());
        break;
      // Any other field type is added as a string and is never marked required, even if it is in
      // the custom name list.
      default:
        dynamicObjectBuilder.addField()
            .key(field.getName())
            .label(field.getLabel())
            .value().stringType()
            .id(field.getName());
    }
  }

  /**
   * Makes an array of strings whose item type carries the field name as id; the entry itself has
   * no label.
   */
  public void addAsList(Field field) {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JAVA);
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .required(isRequired(field))
        .value()
        .arrayType()
        .of(typeBuilder.stringType().id(field.getName()));
  }

  /**
   * The element type is a fresh object builder, returned so the caller can add the element fields
   * through it before getMetadata builds.
   */
  public ObjectTypeBuilder addAsList(String fieldName) {
    ObjectTypeBuilder typeBuilder = new ObjectTypeBuilder(JAVA);
    dynamicObjectBuilder.addField()
        .key(fieldName)
        .value()
        .arrayType()
        .of(typeBuilder);
    return typeBuilder;
  }

  public MetadataType getMetadata() {
    return dynamicObjectBuilder.build();
  }

  /**
   * Double, integer and long fields all become the same number type, matching addSimpleTypeFields.
   */
  public void addAsDouble(Field field) {
    dynamicObjectBuilder.addField()
        .required(isRequired(field))
        .key(field.getName())
        .label(field.getLabel())
        .value().numberType()
        .id(field.getName());
  }

  public void addAsInteger(Field field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value()
        .numberType()
        .id(field.getName());
  }

  public void addAsLong(Field field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value()
        .numberType()
        .id(field.getName());
  }

  public void addAsDate(Field field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value()
        .dateType()
        .id(field.getName());
  }

  public void addAsDateTime(Field field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value().dateTimeType()
        .id(field.getName());
  }

  public void addAsTime(Field field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value().timeType()
        .id(field.getName());
  }

  public void addAsBoolean(Field field) {
    dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value().booleanType()
        .id(field.getName());

  }

  /**
   * Adds a nested object with numeric latitude and longitude sub-fields, each required exactly
   * when the location field is.
   */
  public void addAsLocation(Field field) {
    ObjectTypeBuilder addressBuilder = dynamicObjectBuilder.addField()
        .key(field.getName())
        .label(field.getLabel())
        .required(isRequired(field))
        .value()
        .objectType()
        .id(field.getName());

    addressBuilder.addField()
        .key(LATITUDE)
        .label(LATITUDE_LABEL)
        .required(isRequired(field))
        .value()
        .numberType()
        .id(LATITUDE);
    addressBuilder.addField()
        .key(LONGITUDE)
        .label(LONGITUDE_LABEL)
        .required(isRequired(field))
        .value()
        .numberType()
        .id(LONGITUDE);
  }

  /**
   * Adds an unlabelled nested object that is never marked required and returns its builder so the
   * caller can fill in its fields.
   */
  public ObjectTypeBuilder addComplexElement(String elementName) {
    return dynamicObjectBuilder.addField()
        .key(elementName)
        .value()
        .objectType()
        .id(elementName);
  }

  /**
   * A listed name wins over the description: with the list holding "Email" and setRequiredFields
   * false, Email is required and a description-required Name is not; with an empty list and
   * setRequiredFields true, Name is required.
   */
  public boolean isRequired(Field field) {
    return this.customRequiredFieldsNames.contains(field.getName()) || (this.setRequiredFields && field.isRequired());
  }
}
