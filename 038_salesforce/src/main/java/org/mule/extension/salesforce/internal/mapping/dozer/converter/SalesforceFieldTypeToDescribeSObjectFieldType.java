/*
 * Translates field types between the Salesforce partner API enum and the connector's
 * DescribeSObject.Field.FieldType enum for Dozer. Each direction is a switch over the same 24
 * pairs, and the two switches are exact inverses, so a listed value such as _int maps to INTEGER
 * and back to _int. Any constant outside these pairs maps to null instead of raising an error.
 */
package org.mule.extension.salesforce.internal.mapping.dozer.converter;

import com.github.dozermapper.core.DozerConverter;
import com.sforce.soap.partner.FieldType;

import org.mule.extension.salesforce.api.metadata.DescribeSObject;

public class SalesforceFieldTypeToDescribeSObjectFieldType
    extends DozerConverter<FieldType, DescribeSObject.Field.FieldType> {

  public SalesforceFieldTypeToDescribeSObjectFieldType() {
    super(FieldType.class, DescribeSObject.Field.FieldType.class);
  }

  /**
   * Partner constants with a leading underscore, such as _double, _int and _boolean, pair with
   * plain connector names DOUBLE, INTEGER and BOOLEAN; anyType, complexvalue and
   * datacategorygroupreference pair with ANY_TYPE, COMPLEX_VALUE and DATA_CATEGORY_GROUP_REF.
   */
  @Override
  public DescribeSObject.Field.FieldType convertTo(FieldType source,
                                                   DescribeSObject.Field.FieldType destination) {
    DescribeSObject.Field.FieldType type;
    // Switching on a null enum throws NullPointerException, so a null source fails here and never
    // reaches the default branch.
    switch (source) {
      case base64:
        type = DescribeSObject.Field.FieldType.BASE64;
        break;
      case _double:
        type = DescribeSObject.Field.FieldType.DOUBLE;
        break;
      case _int:
        type = DescribeSObject.Field.FieldType.INTEGER;
        break;
      case combobox:
        type = DescribeSObject.Field.FieldType.COMBOBOX;
        break;
      case multipicklist:
        type = DescribeSObject.Field.FieldType.MULTIPICKLIST;
        break;
      case picklist:
        type = DescribeSObject.Field.FieldType.PICKLIST;
        break;
      case anyType:
        type = DescribeSObject.Field.FieldType.ANY_TYPE;
        break;
      case address:
        type = DescribeSObject.Field.FieldType.ADDRESS;
        break;
      case location:
        type = DescribeSObject.Field.FieldType.LOCATION;
        break;
      case reference:
        type = DescribeSObject.Field.FieldType.REFERENCE;
        break;
      case date:
        type = DescribeSObject.Field.FieldType.DATE;
        break;
      case datetime:
        type = DescribeSObject.Field.FieldType.DATETIME;
        break;
      case _boolean:
        type = DescribeSObject.Field.FieldType.BOOLEAN;
        break;
      case complexvalue:
        type = DescribeSObject.Field.FieldType.COMPLEX_VALUE;
        break;
      case string:
        type = DescribeSObject.Field.FieldType.STRING;
        break;
      case currency:
        type = DescribeSObject.Field.FieldType.CURRENCY;
        break;
      case datacategorygroupreference:
        type = DescribeSObject.Field.FieldType.DATA_CATEGORY_GROUP_REF;
        break;
      case email:
        type = DescribeSObject.Field.FieldType.EMAIL;
        break;
      case encryptedstring:
        type = DescribeSObject.Field.FieldType.ENCRIPTED_STRING;
        break;
      case id:
        type = DescribeSObject.Field.FieldType.ID;
        break;
      case percent:
        type = DescribeSObject.Field.FieldType.PERCENT;
        break;
      case phone:
        type = DescribeSObject.Field.FieldType.PHONE;
        break;
      case textarea:
        type = DescribeSObject.Field.FieldType.TEXTAREA;
        break;
      case url:
        type = DescribeSObject.Field.FieldType.URL;
        break;
      // Any partner constant without a case above returns null rather than an exception; a case
      // added here needs its matching case in convertFrom to keep the round trip.
      default:
        type = null;
        break;
    }
    return type;
  }

  /**
   * Mirror of convertTo: each case returns the partner constant that convertTo maps to the same
   * connector constant, for example ENCRIPTED_STRING goes to encryptedstring and back.
   */
  @Override
  public FieldType convertFrom(DescribeSObject.Field.FieldType source, FieldType destination) {
    FieldType type;
    // As in convertTo, a null source throws NullPointerException at this switch.
    switch (source) {
      case BASE64:
        type = FieldType.base64;
        break;
      case DOUBLE:
        type = FieldType._double;
        break;
      case INTEGER:
        type = FieldType._int;
        break;
      case COMBOBOX:
        type = FieldType.combobox;
        break;
      case MULTIPICKLIST:
        type = FieldType.multipicklist;
        break;
      case PICKLIST:
        type = FieldType.picklist;
        break;
      case ANY_TYPE:
        type = FieldType.anyType;
        break;
      case ADDRESS:
        type = FieldType.address;
        break;
      case LOCATION:
        type = FieldType.location;
        break;
      case REFERENCE:
        type = FieldType.reference;
        break;
      case DATE:
        type = FieldType.date;
        break;
      case DATETIME:
        type = FieldType.datetime;
        break;
      case BOOLEAN:
        type = FieldType._boolean;
        break;
      case COMPLEX_VALUE:
        type = FieldType.complexvalue;
        break;
      case STRING:
        type = FieldType.string;
        break;
      case CURRENCY:
        type = FieldType.currency;
        break;
      case DATA_CATEGORY_GROUP_REF:
        type = FieldType.datacategorygroupreference;
        break;
      case EMAIL:
        type = FieldType.email;
        break;
      case ENCRIPTED_STRING:
        type = FieldType.encryptedstring;
        break;
      case ID:
        type = FieldType.id;
        break;
      case PERCENT:
        type = FieldType.percent;
        break;
      case PHONE:
        type = FieldType.phone;
        break;
      case TEXTAREA:
        type = FieldType.textarea;
        break;
      case URL:
        type = FieldType.url;
        break;
      // Connector constants without a case return null; keep this list in step with convertTo so
      // both directions cover the same 24 pairs.
      default:
        type = null;
        break;
    }
    return type;
  }
}
