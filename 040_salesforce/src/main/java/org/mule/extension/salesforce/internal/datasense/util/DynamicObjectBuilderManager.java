/*
 * Adds typed fields to one shared ObjectTypeBuilder from Salesforce field descriptions, with one
 * add method per kind of field; each field's key and id are the field's name. A reference field is
 * added under its own type, and a custom reference also gets a nested object under its
 * relationship name, with a field looked up in the target object through the FieldFinder.
 * getMetadata builds whatever has been added so far, so add calls must come before it.
 * addComplexElement returns a nested builder that callers wrap in a second manager to fill a
 * sub-object.
 */
package org.mule.extension.salesforce.internal.datasense.util;

import java.util.List;

import org.mule.extension.salesforce.internal.service.dto.metadata.DescribeSObjectDTO;
import org.mule.extension.salesforce.internal.service.dto.metadata.FieldTypeDTO;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;

public class DynamicObjectBuilderManager {

  private static final String OBJECT_TYPE_FIELD = "type";
  /**
   * Target of every add call; the nested builders handed out by addComplexElement are parts of it.
   */
  private ObjectTypeBuilder dynamicObjectBuilder;
  /**
   * Used only for custom reference fields, to describe the field in the referenced object.
   */
  private FieldFinder fieldFinder;

  public DynamicObjectBuilderManager(FieldFinder fieldFinder, ObjectTypeBuilder dynamicObjectBuilder) {
    this.dynamicObjectBuilder = dynamicObjectBuilder;
    this.fieldFinder = fieldFinder;
  }

  public void addAsString(DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
  }

  public void addAsEnum(final DescribeSObjectDTO.FieldDTO field) {
    StringTypeBuilder enumMetaDataBuilder = dynamicObjectBuilder.addField().key(field.getName()).value().stringType()
        .id(field.getName());
    // An empty picklist leaves a plain string with no enum restriction; entries "A" and "B" give
    // enumOf("A","B") in picklist order.
    if (field.getPicklistValues().size() != 0) {
      String[] values = new String[field.getPicklistValues().size()];
      int i = 0;
      for (DescribeSObjectDTO.FieldDTO.PickListEntryDTO picklistEntry : field.getPicklistValues()) {
        values[i] = picklistEntry.getValue();
        i++;
      }
      enumMetaDataBuilder.enumOf(values);
    }
  }

  public void addAsPojo(final DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().anyType().id(field.getName());
  }

  /**
   * Adds a nested object with nine fixed subfields: latitude and longitude are numbers, all the
   * others strings.
   */
  public void addAsAddress(final DescribeSObjectDTO.FieldDTO field) {
    ObjectTypeBuilder addressBuilder = dynamicObjectBuilder.addField().key(field.getName()).value().objectType()
        .id(field.getName());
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
   * A null referenceTo list adds nothing; otherwise addReferenceTo runs once for each target name
   * in the list.
   */
  public void addAsReference(final DescribeSObjectDTO.FieldDTO field) throws SalesforceException {
    List<String> referencesTo = field.getReferenceTo();
    if (referencesTo != null) {
      for (String aReferenceTo : referencesTo) {
        addReferenceTo(field, aReferenceTo);
      }
    }
  }

  /**
   * The field itself is always added first, typed by its own FieldTypeDTO. Only custom fields also
   * get the relationship object, which holds a "type" string plus the field of the same name found
   * in the target object; the finder throws when that object has no such field.
   */
  private void addReferenceTo(final DescribeSObjectDTO.FieldDTO field, String referenceTo) throws SalesforceException {
    addSimpleTypeFields(dynamicObjectBuilder, field);

    if (field.isCustom()) {
      DescribeSObjectDTO.FieldDTO lookupField = fieldFinder.find(referenceTo, field.getName());
      ObjectTypeBuilder relationshipBuilder = dynamicObjectBuilder.addField().key(field.getRelationshipName()).value()
          .objectType().id(field.getRelationshipName());
      relationshipBuilder.addField().key(OBJECT_TYPE_FIELD).value().stringType().id(OBJECT_TYPE_FIELD);

      addSimpleTypeFields(relationshipBuilder, lookupField);
    }
  }

  /**
   * The parameter shadows the instance field so the same mapping can fill either the main builder
   * or a relationship builder. DOUBLE and INTEGER both become numbers, and the picklist kinds and
   * every unlisted type fall back to string.
   */
  private void addSimpleTypeFields(final ObjectTypeBuilder dynamicObjectBuilder, DescribeSObjectDTO.FieldDTO field) {
    FieldTypeDTO fieldType = field.getType();

    switch (fieldType) {
      case ANY_TYPE:
        dynamicObjectBuilder.addField().key(field.getName()).value().anyType().id(field.getName());
        break;
      case DATE:
        dynamicObjectBuilder.addField().key(field.getName()).value().dateType().id(field.getName());
        break;
      case DATETIME:
        dynamicObjectBuilder.addField().key(field.getName()).value().dateTimeType().id(field.getName());
        break;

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
      default:
        dynamicObjectBuilder.addField().key(field.getName()).value().stringType().id(field.getName());
        break;
    }
  }

  /**
   * The element type comes from a fresh Java-loader builder and carries the field's id, so a list
   * field is an array of strings.
   */
  public void addAsList(final DescribeSObjectDTO.FieldDTO field) {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
    dynamicObjectBuilder.addField().key(field.getName()).value().arrayType().of(typeBuilder.stringType().id(field.getName()));
  }

  public MetadataType getMetadata() {
    return dynamicObjectBuilder.build();
  }

  public void addAsDouble(final DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
  }

  public void addAsInteger(final DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().numberType().id(field.getName());
  }

  public void addAsDate(final DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().dateType().id(field.getName());
  }

  public void addAsDateTime(final DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().dateTimeType().id(field.getName());
  }


  public void addAsBoolean(final DescribeSObjectDTO.FieldDTO field) {
    dynamicObjectBuilder.addField().key(field.getName()).value().booleanType().id(field.getName());
  }

  /**
   * Like an address, but with only the two numeric coordinates.
   */
  public void addAsLocation(final DescribeSObjectDTO.FieldDTO field) {
    ObjectTypeBuilder addressBuilder = dynamicObjectBuilder.addField().key(field.getName()).value().objectType()
        .id(field.getName());
    addressBuilder.addField().key("latitude").value().numberType().id("latitude");
    addressBuilder.addField().key("longitude").value().numberType().id("longitude");
  }

  /**
   * Fields added to the returned builder appear inside this manager's object under elementName.
   */
  public ObjectTypeBuilder addComplexElement(final String elementName) {
    return dynamicObjectBuilder.addField().key(elementName).value().objectType().id(elementName);
  }
}
