/*
 * Adds typed fields to an object metadata type that is being built, one Salesforce describe Field
 * at a time, and builds the final type. Each add method reads the Field's name and appends one
 * entry to the wrapped ObjectTypeBuilder, keyed and usually identified by that name. The builder
 * is passed in by the caller, so several managers can share one type tree. addComplexElement and
 * addAsList(String) return nested builders that a caller can wrap in a new manager for related
 * objects. Callers add every field first and then call getMetadata, which builds the wrapped
 * builder.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PicklistEntry;

import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;

/**
 * This class provides a bunch of functions to a add fields in a dynamic {@link ObjectTypeBuilder}.
 */
public class DynamicObjectBuilderManager {

  private static final String OBJECT_TYPE_FIELD = "type";

  /**
   * Every instance add method writes here; because it is supplied by the constructor, the fields
   * land in a type the caller also holds.
   */
  private ObjectTypeBuilder dynamicObjectBuilder;

  private FieldFinder fieldFinder;

  public DynamicObjectBuilderManager(FieldFinder fieldFinder,
                                     ObjectTypeBuilder dynamicObjectBuilder) {
    this.dynamicObjectBuilder = dynamicObjectBuilder;
    this.fieldFinder = fieldFinder;
  }

  public void addAsString(Field field) {
    this.dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
  }

  /**
   * Turns a picklist into a string field restricted to its entry values, in the order Salesforce
   * returns them. For entries "Hot" and "Warm" the field becomes enumOf("Hot", "Warm"). An empty
   * picklist leaves a plain, unrestricted string.
   */
  public void addAsEnum(Field field) {
    StringTypeBuilder enumMetaDataBuilder =
        this.dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());

    if (field.getPicklistValues().length != 0) {
      String[] values = new String[field.getPicklistValues().length];
      int i = 0;
      for (PicklistEntry picklistEntry : field.getPicklistValues()) {
        values[i] = picklistEntry.getValue();
        i++;
      }
      enumMetaDataBuilder.enumOf(values);
    }
  }

  /**
   * Uses anyType, so the field's value is not constrained to any shape.
   */
  public void addAsPojo(Field field) {
    this.dynamicObjectBuilder.addField().key(field.getName()).value().anyType().id(field.getName());
  }

  /**
   * Adds a nested object with nine fixed keys. latitude and longitude are numbers and the other
   * seven are strings.
   */
  public void addAsAddress(Field field) {
    ObjectTypeBuilder addressBuilder =
        this.dynamicObjectBuilder.addField().key(field.getName()).value().objectType().id(field.getName());

    addressBuilder.addField().key("city").value().stringType().id("city");
    addressBuilder.addField().key("country").value().stringType().id("country");
    addressBuilder.addField().key("countryCode").value().stringType().id("countryCode");
    addressBuilder.addField().key("latitude").value().numberType().id("latitude");
    addressBuilder.addField().key("longitude").value().numberType().id("longitude");
    addressBuilder.addField().key("postalCode").value().stringType().id("postalCode");
    addressBuilder.addField().key("state").value().stringType().id("state");
    addressBuilder.addField().key("stateCode").value().stringType().id("stateCode");
    addressBuilder.addField().key("street").value().stringType().id("street");
  }

  /**
   * Adds a string field only when the field points at one or more objects. A null or empty
   * reference list adds nothing.
   */
  public void addAsReference(Field field) throws SalesforceException {
    String[] referencesTo = field.getReferenceTo();
    if (referencesTo != null && referencesTo.length > 0) {
      this.dynamicObjectBuilder.addField().key(field.getName()).value().stringType();
    }
  }

  /**
   * Writes into the builder passed in, not this instance's own builder.
   */
  public void addSimpleTypeFields(ObjectTypeBuilder dynamicObjectBuilder, Field field) {
    // Maps the describe type to a metadata type. _boolean becomes boolean, _double and _int become
    // number, date and datetime keep their own date types, and anyType stays any. string and the
    // picklist kinds become string.
    FieldType fieldType = field.getType();
    switch (fieldType) {
      case _boolean: {
        dynamicObjectBuilder.addField().key(field.getName()).value().booleanType().id(field.getName());
        break;
      }

      case _double: {
        dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
        break;
      }
      case _int: {
        dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
        break;
      }
      case string: {
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
        break;
      }
      // All three picklist kinds become plain strings with no enum values, unlike addAsEnum.
      case combobox:
      case multipicklist:
      case picklist: {
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
        break;
      }
      case anyType: {
        dynamicObjectBuilder.addField().key(field.getName()).value().anyType().id(field.getName());
        break;
      }
      case date: {
        dynamicObjectBuilder.addField().key(field.getName()).value().dateType().id(field.getName());
        break;
      }
      case datetime: {
        dynamicObjectBuilder.addField().key(field.getName()).value().dateTimeType().id(field.getName());
        break;
      }

      // Any other describe type, for example reference, falls back to string.
      default:
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
        break;
    }
  }

  /**
   * The array's element is a string type made by a separate BaseTypeBuilder. The id is set on that
   * element type, not on the array.
   */
  public void addAsList(Field field) {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    this.dynamicObjectBuilder.addField().key(field.getName()).value().arrayType()
        .of(typeBuilder.stringType().id(field.getName()));
  }

  /**
   * Adds an array whose element type is a fresh, empty object builder and returns that builder.
   * The caller fills it afterwards, as NativeQueryMetadataBuilder does for relationship
   * sub-fields.
   */
  public ObjectTypeBuilder addAsList(String fieldName) {
    ObjectTypeBuilder typeBuilder = new ObjectTypeBuilder(JavaTypeLoader.JAVA);
    this.dynamicObjectBuilder.addField().key(fieldName).value().arrayType().of(typeBuilder);
    return typeBuilder;
  }

  public MetadataType getMetadata() {
    return this.dynamicObjectBuilder.build();
  }

  /**
   * Doubles and integers both map to the same number type, as in addSimpleTypeFields.
   */
  public void addAsDouble(Field field) {
    this.dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
  }

  public void addAsInteger(Field field) {
    this.dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
  }

  public void addAsDate(Field field) {
    this.dynamicObjectBuilder.addField().key(field.getName()).value().dateType().id(field.getName());
  }

  public void addAsDateTime(Field field) {
    this.dynamicObjectBuilder.addField().key(field.getName()).value().dateTimeType().id(field.getName());
  }

  public void addAsBoolean(Field field) {
    this.dynamicObjectBuilder.addField().key(field.getName()).value().booleanType().id(field.getName());
  }

  /**
   * Like addAsAddress but with only the two numeric coordinate keys.
   */
  public void addAsLocation(Field field) {
    ObjectTypeBuilder addressBuilder =
        this.dynamicObjectBuilder.addField().key(field.getName()).value().objectType().id(field.getName());

    addressBuilder.addField().key("latitude").value().numberType().id("latitude");
    addressBuilder.addField().key("longitude").value().numberType().id("longitude");
  }

  /**
   * Returns the nested object builder so the caller can add its fields.
   */
  public ObjectTypeBuilder addComplexElement(String elementName) {
    return this.dynamicObjectBuilder.addField().key(elementName).value().objectType().id(elementName);
  }
}
