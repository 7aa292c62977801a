/*
 * Wraps one ObjectTypeBuilder and adds one field to it per call, keyed by the sObject field name
 * and typed to suit the field's kind, then builds the collected object type on request. Scalar
 * fields become string, number, boolean, date, date-time or any types, and picklists can become
 * string enums. Address and location fields become nested objects with fixed sub-fields, and
 * reference fields become strings only when they point at other objects. The list and
 * complex-element helpers return child builders. Callers fill those child builders before
 * getMetadata builds the whole type.
 */
package org.mule.extension.salesforce.internal.metadata.util;

import java.util.List;

import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult.Field;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;

/**
 * Manages the dynamic object build for a sObject metadata.
 * <p/>
 * This manager provides the addAsXXX methods to add each field with its matching type.
 *
 */
public class DynamicObjectBuilderManager {

  private static final String LATITUDE = "latitude";
  private static final String LONGITUDE = "longitude";
  /**
   * The single builder that every add method except addSimpleTypeFields writes into. It is
   * supplied by the caller and only assigned in the constructor, so all these fields land in one
   * object type.
   */
  private ObjectTypeBuilder dynamicObjectBuilder;

  public DynamicObjectBuilderManager(ObjectTypeBuilder dynamicObjectBuilder) {
    this.dynamicObjectBuilder = dynamicObjectBuilder;
  }

  /**
   * Builds the field metadata as string
   */
  public void addAsString(Field field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
  }

  /**
   * Builds the field metadata as enum
   */
  public void addAsEnum(Field field) {
    // The field is added as a plain string first and its builder is kept. An empty picklist leaves
    // it a string, while a non-empty one narrows the same builder to an enum.
    StringTypeBuilder enumMetaDataBuilder = dynamicObjectBuilder.addField().key(field.getName()).value().stringType()
        .id(field.getName());
    // If pickListValues is empty, then a string type is added, else, process it as an enum.
    if (field.getPicklistValues().size() != 0) {
      // Entry values are copied in iteration order into an array sized to the list, and labels are
      // not used. For example, entries Hot, Warm and Cold give enumOf("Hot", "Warm", "Cold").
      int i = 0;
      String[] values = new String[field.getPicklistValues().size()];
      for (Field.PickListEntry picklistEntry : field.getPicklistValues()) {
        values[i] = picklistEntry.getValue();
        i++;
      }
      enumMetaDataBuilder.enumOf(values);
    }
  }

  /**
   * Builds the field metadata as POJO
   */
  public void addAsPojo(Field field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().anyType().id(field.getName());
  }

  /**
   * Builds the field metadata as Address
   */
  public void addAsAddress(Field field) {
    // An address becomes a nested object, identified by the field name, with nine fixed
    // sub-fields. Latitude and longitude are numbers and the other seven are strings.
    ObjectTypeBuilder addressBuilder = dynamicObjectBuilder.addField().key(field.getName()).value().objectType().id(field.getName());
    addressBuilder.addField().key("city").value().stringType().id("city");
    addressBuilder.addField().key("country").value().stringType().id("country");
    addressBuilder.addField().key("countryCode").value().stringType().id("countryCode");
    addressBuilder.addField().key(LATITUDE).value().numberType().id(LATITUDE);
    addressBuilder.addField().key(LONGITUDE).value().numberType().id(LONGITUDE);
    addressBuilder.addField().key("postalCode").value().stringType().id("postalCode");
    addressBuilder.addField().key("state").value().stringType().id("state");
    addressBuilder.addField().key("stateCode").value().stringType().id("stateCode");
    addressBuilder.addField().key("street").value().stringType().id("street");
  }

  /**
   * Builds the field metadata as Reference
   */
  public void addAsReference(Field field) throws SalesforceException {
    // A reference field is added as a string only when it names at least one target object. With a
    // null or empty referenceTo list nothing is added, and unlike the other adders no id is set on
    // the type.
    List<String> references = field.getReferenceTo();
    if (references != null && references.size() > 0) {
      dynamicObjectBuilder.addField().key(field.getName()).value().stringType();
    }
  }

  /**
   * Writes into the builder passed as an argument, not the managed one. This lets callers put
   * simple fields into a nested builder, such as one returned by addComplexElement or addAsList.
   */
  public void addSimpleTypeFields(ObjectTypeBuilder dynamicObjectBuilder, Field field) {

    Field.FieldType fieldType = field.getType();

    // BOOLEAN maps to boolean, DOUBLE and INTEGER both map to number, DATE and DATETIME map to
    // their date types, and ANY_TYPE maps to any. STRING, the picklist kinds and every other type
    // fall back to a plain string with no enum values.
    switch (fieldType) {
      case BOOLEAN:
        dynamicObjectBuilder.addField().key(field.getName()).value().booleanType().id(field.getName());
        break;
      case DOUBLE:
        dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
        break;
      case INTEGER:
        dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
        break;
      case STRING:
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
        break;
      case COMBOBOX:
      case MULTIPICKLIST:
      case PICKLIST:
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
        break;
      case ANY_TYPE:
        dynamicObjectBuilder.addField().key(field.getName()).value().anyType().id(field.getName());
        break;
      case DATE:
        dynamicObjectBuilder.addField().key(field.getName()).value().dateType().id(field.getName());
        break;
      case DATETIME:
        dynamicObjectBuilder.addField().key(field.getName()).value().dateTimeType().id(field.getName());
        break;
      default:
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
        break;

    }

  }

  public void addAsList(Field field) {
    // The element type comes from a fresh standalone builder, which gives an array of strings
    // whose element id is the field name.
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    dynamicObjectBuilder.addField().key(field.getName()).value().arrayType().of(typeBuilder.stringType().id(field.getName()));
  }

  public ObjectTypeBuilder addAsList(String fieldName) {
    // Returns the element's object builder rather than the parent builder, so the caller can add
    // the element's fields after the array field is registered.
    ObjectTypeBuilder typeBuilder = new ObjectTypeBuilder(JavaTypeLoader.JAVA);
    dynamicObjectBuilder.addField().key(fieldName).value().arrayType().of(typeBuilder);
    return typeBuilder;
  }

  public MetadataType getMetadata() {
    // Builds the object from every field added so far. Call it only after all adds, including the
    // filling of returned child builders.
    return dynamicObjectBuilder.build();
  }

  /**
   * Builds the field metadata as Double
   */
  public void addAsDouble(Field field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
  }

  /**
   * Builds the field metadata as Integer
   */
  public void addAsInteger(Field field) {
    // Integers share the number type with doubles, so the metadata does not tell integral values
    // apart from decimal ones.
    dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
  }

  /**
   * Builds the field metadata as Date
   */
  public void addAsDate(Field field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().dateType().id(field.getName());
  }

  /**
   * Builds the field metadata as DateTime
   */
  public void addAsDateTime(Field field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().dateTimeType().id(field.getName());
  }

  /**
   * Builds the field metadata as Boolean
   */
  public void addAsBoolean(Field field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().booleanType().id(field.getName());
  }

  /**
   * Builds the field metadata as Location
   */
  public void addAsLocation(Field field) {
    // Like addAsAddress, but the nested object has only the two numeric sub-fields, latitude and
    // longitude.
    ObjectTypeBuilder addressBuilder = dynamicObjectBuilder.addField().key(field.getName()).value().objectType().id(field.getName());

    addressBuilder.addField().key(LATITUDE).value().numberType().id(LATITUDE);
    addressBuilder.addField().key(LONGITUDE).value().numberType().id(LONGITUDE);
  }

  public ObjectTypeBuilder addComplexElement(String elementName) {
    // Returns the nested object builder, with key and id set to the element name. The caller fills
    // it, for example through addSimpleTypeFields.
    return dynamicObjectBuilder.addField().key(elementName).value().objectType().id(elementName);
  }
}
