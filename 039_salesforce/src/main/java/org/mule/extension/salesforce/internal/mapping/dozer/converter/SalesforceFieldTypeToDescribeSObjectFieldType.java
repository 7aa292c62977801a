/*
 * Dozer converter between the SOAP partner FieldType enum and the DescribeSObject Field.FieldType
 * enum. The two switches list the same 24 pairs, one switch for each direction, so a listed
 * constant survives a round trip unchanged. Any constant without a case maps to null, and the
 * destination argument is ignored both ways.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import com.sforce.soap.partner.FieldType;

import org.dozer.DozerConverter;
import org.mule.extension.salesforce.api.metadata.DescribeSObject.Field;

public class SalesforceFieldTypeToDescribeSObjectFieldType extends DozerConverter<FieldType, Field.FieldType> {

  /**
   * Registers the two classes with Dozer: convertTo runs from FieldType and convertFrom from
   * Field.FieldType.
   */
  public SalesforceFieldTypeToDescribeSObjectFieldType() {
    super(FieldType.class, Field.FieldType.class);
  }

  /**
   * Maps a SOAP field type constant by constant. Most target names are the SOAP names in upper
   * case, while the underscore-prefixed SOAP constants and a few long names are renamed.
   */
  @Override
  public Field.FieldType convertTo(FieldType fieldType, Field.FieldType fieldTypeDTO) {
    Field.FieldType result;

    switch (fieldType) {
      case base64:
        result = Field.FieldType.BASE64;
        break;
      // _double, _int and _boolean carry an underscore in the SOAP enum; _int becomes INTEGER, not
      // INT.
      case _double:
        result = Field.FieldType.DOUBLE;
        break;
      case _int:
        result = Field.FieldType.INTEGER;
        break;
      case combobox:
        result = Field.FieldType.COMBOBOX;
        break;
      case multipicklist:
        result = Field.FieldType.MULTIPICKLIST;
        break;
      case picklist:
        result = Field.FieldType.PICKLIST;
        break;
      case anyType:
        result = Field.FieldType.ANY_TYPE;
        break;
      case address:
        result = Field.FieldType.ADDRESS;
        break;
      case location:
        result = Field.FieldType.LOCATION;
        break;
      case reference:
        result = Field.FieldType.REFERENCE;
        break;
      case date:
        result = Field.FieldType.DATE;
        break;
      case datetime:
        result = Field.FieldType.DATETIME;
        break;
      case _boolean:
        result = Field.FieldType.BOOLEAN;
        break;
      case complexvalue:
        result = Field.FieldType.COMPLEX_VALUE;
        break;
      case string:
        result = Field.FieldType.STRING;
        break;
      case currency:
        result = Field.FieldType.CURRENCY;
        break;
      // datacategorygroupreference is shortened to DATA_CATEGORY_GROUP_REF.
      case datacategorygroupreference:
        result = Field.FieldType.DATA_CATEGORY_GROUP_REF;
        break;
      case email:
        result = Field.FieldType.EMAIL;
        break;
      // encryptedstring maps to ENCRIPTED_STRING, spelled the way the target enum declares it.
      case encryptedstring:
        result = Field.FieldType.ENCRIPTED_STRING;
        break;
      case id:
        result = Field.FieldType.ID;
        break;
      case percent:
        result = Field.FieldType.PERCENT;
        break;
      case phone:
        result = Field.FieldType.PHONE;
        break;
      case textarea:
        result = Field.FieldType.TEXTAREA;
        break;
      case url:
        result = Field.FieldType.URL;
        break;
      // SOAP types with no case give null, so callers receive null rather than an exception.
      default:
        result = null;
        break;
    }

    // result is null only when the default branch ran.
    return result;
  }

  /**
   * Reverse of convertTo. Each case must stay paired with its forward case so both directions
   * agree.
   */
  @Override
  public FieldType convertFrom(Field.FieldType fieldTypeDTO, FieldType fieldType) {
    FieldType result;

    switch (fieldTypeDTO) {
      case BASE64:
        result = FieldType.base64;
        break;
      case DOUBLE:
        result = FieldType._double;
        break;
      // INTEGER, DOUBLE and BOOLEAN map back to the underscore-prefixed SOAP constants.
      case INTEGER:
        result = FieldType._int;
        break;
      case COMBOBOX:
        result = FieldType.combobox;
        break;
      case MULTIPICKLIST:
        result = FieldType.multipicklist;
        break;
      case PICKLIST:
        result = FieldType.picklist;
        break;
      case ANY_TYPE:
        result = FieldType.anyType;
        break;
      case ADDRESS:
        result = FieldType.address;
        break;
      case LOCATION:
        result = FieldType.location;
        break;
      case REFERENCE:
        result = FieldType.reference;
        break;
      case DATE:
        result = FieldType.date;
        break;
      case DATETIME:
        result = FieldType.datetime;
        break;
      case BOOLEAN:
        result = FieldType._boolean;
        break;
      case COMPLEX_VALUE:
        result = FieldType.complexvalue;
        break;
      case STRING:
        result = FieldType.string;
        break;
      case CURRENCY:
        result = FieldType.currency;
        break;
      case DATA_CATEGORY_GROUP_REF:
        result = FieldType.datacategorygroupreference;
        break;
      case EMAIL:
        result = FieldType.email;
        break;
      // ENCRIPTED_STRING maps back to encryptedstring.
      case ENCRIPTED_STRING:
        result = FieldType.encryptedstring;
        break;
      case ID:
        result = FieldType.id;
        break;
      case PERCENT:
        result = FieldType.percent;
        break;
      case PHONE:
        result = FieldType.phone;
        break;
      case TEXTAREA:
        result = FieldType.textarea;
        break;
      case URL:
        result = FieldType.url;
        break;
      // Any Field.FieldType constant with no case yields null.
      default:
        result = null;
        break;
    }

    return result;
  }
}
