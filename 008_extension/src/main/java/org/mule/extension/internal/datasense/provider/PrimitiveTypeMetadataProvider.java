/*
 * Maps an EDM primitive type to a Mule metadata type by testing the concrete Olingo primitive
 * class, with the first match winning. Boolean, date, date-time-offset, decimal and string each
 * get their own builder kind. The floating-point and integer types get number types bounded by a
 * range that fits their width. Each of these branches copies the property's default value when one
 * is declared. Any primitive not matched falls back to the context's class type loader, using the
 * Java class that Olingo reports as the primitive's default type.
 */
package org.mule.extension.internal.datasense.provider;

import org.apache.olingo.commons.api.edm.EdmElement;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBoolean;
import org.apache.olingo.commons.core.edm.primitivetype.EdmByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDate;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDateTimeOffset;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDecimal;
import org.apache.olingo.commons.core.edm.primitivetype.EdmDouble;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt16;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt32;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt64;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSByte;
import org.apache.olingo.commons.core.edm.primitivetype.EdmSingle;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.BooleanTypeBuilder;
import org.mule.metadata.api.builder.DateTimeBuilder;
import org.mule.metadata.api.builder.DateTypeBuilder;
import org.mule.metadata.api.builder.NumberTypeBuilder;
import org.mule.metadata.api.builder.StringTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public class PrimitiveTypeMetadataProvider extends AbstractMetadataProvider {
  private EdmPrimitiveType primitiveType;

  protected PrimitiveTypeMetadataProvider(EdmPrimitiveType primitiveType, EdmElement parentElement, MetadataContext metadataContext) {
    super(parentElement, metadataContext);
    this.primitiveType = primitiveType;
  }

  @Override
  public MetadataType getMetadataType() throws MetadataResolvingException {
    // The parent element must be an EdmProperty, because the default value and max length are read
    // from it.
    EdmProperty property = (EdmProperty) edmParentElement;
    // This local builder comes from the same context as the inherited typeBuilder field and hides
    // that field inside this method.
    BaseTypeBuilder typeBuilder = metadataContext.getTypeBuilder();
    ClassTypeLoader typeLoader = metadataContext.getTypeLoader();

    // The default value is passed on as the string the property declares; a null default leaves
    // the builder without one.
    if (primitiveType instanceof EdmBoolean) {
      BooleanTypeBuilder booleanBuilder = typeBuilder.booleanType();
      if (property.getDefaultValue() != null) {
        booleanBuilder = booleanBuilder.defaultValue(property.getDefaultValue());
      }
      return booleanBuilder.build();
    }

    if (primitiveType instanceof EdmDate) {
      DateTypeBuilder dateTypeBuilder = typeBuilder.dateType();
      if (property.getDefaultValue() != null) {
        dateTypeBuilder = dateTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return dateTypeBuilder.build();
    }

    if (primitiveType instanceof EdmDateTimeOffset) {
      DateTimeBuilder dateTimeBuilder = typeBuilder.dateTimeType();
      if (property.getDefaultValue() != null) {
        dateTimeBuilder = dateTimeBuilder.defaultValue(property.getDefaultValue());
      }
      return dateTimeBuilder.build();
    }

    // Decimal gets no range and no integer flag, so the metadata allows fractional values of any
    // size.
    if (primitiveType instanceof EdmDecimal) {
      NumberTypeBuilder numberTypeBuilder = typeBuilder.numberType();
      if (property.getDefaultValue() != null) {
        numberTypeBuilder = numberTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return numberTypeBuilder.build();
    }

    // A declared maximum length becomes a length boundary from 0 to that value: MaxLength 50
    // allows strings of 0 to 50 characters. Without a maximum length, the length is unbounded.
    if (primitiveType instanceof EdmString) {
      StringTypeBuilder stringTypeBuilder = typeBuilder.stringType();
      if (property.getMaxLength() != null) {
        stringTypeBuilder = stringTypeBuilder.boundary(0, property.getMaxLength());
      }
      if (property.getDefaultValue() != null) {
        stringTypeBuilder = stringTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return stringTypeBuilder.build();
    }

    // The range starts at -Float.MAX_VALUE, not Float.MIN_VALUE, because Float.MIN_VALUE is the
    // smallest positive float and not the most negative one.
    if (primitiveType instanceof EdmSingle) {
      NumberTypeBuilder numberTypeBuilder = typeBuilder.numberType().range(-Float.MAX_VALUE, Float.MAX_VALUE);
      if (property.getDefaultValue() != null) {
        numberTypeBuilder = numberTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return numberTypeBuilder.build();
    }

    // Double follows the same rule: it runs from -Double.MAX_VALUE to Double.MAX_VALUE.
    if (primitiveType instanceof EdmDouble) {
      NumberTypeBuilder numberTypeBuilder = typeBuilder.numberType().range(-Double.MAX_VALUE, Double.MAX_VALUE);
      if (property.getDefaultValue() != null) {
        numberTypeBuilder = numberTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return numberTypeBuilder.build();
    }

    // Integer types are flagged as integer and bounded by the Java type of the same width; Int16
    // gives -32768 to 32767.
    if (primitiveType instanceof EdmInt16) {
      NumberTypeBuilder numberTypeBuilder = typeBuilder.numberType().integer().range(Short.MIN_VALUE, Short.MAX_VALUE);
      if (property.getDefaultValue() != null) {
        numberTypeBuilder = numberTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return numberTypeBuilder.build();
    }

    // Int32 is bounded from -2147483648 to 2147483647.
    if (primitiveType instanceof EdmInt32) {
      NumberTypeBuilder numberTypeBuilder = typeBuilder.numberType().integer().range(Integer.MIN_VALUE, Integer.MAX_VALUE);
      if (property.getDefaultValue() != null) {
        numberTypeBuilder = numberTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return numberTypeBuilder.build();
    }

    // Int64 uses the full signed range of long.
    if (primitiveType instanceof EdmInt64) {
      NumberTypeBuilder numberTypeBuilder = typeBuilder.numberType().integer().range(Long.MIN_VALUE, Long.MAX_VALUE);
      if (property.getDefaultValue() != null) {
        numberTypeBuilder = numberTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return numberTypeBuilder.build();
    }

    // EDM Byte is unsigned, so its range is 0 to 255 instead of the signed Java byte range.
    if (primitiveType instanceof EdmByte) {
      NumberTypeBuilder numberTypeBuilder = typeBuilder.numberType().integer().range(0, 255);
      if (property.getDefaultValue() != null) {
        numberTypeBuilder = numberTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return numberTypeBuilder.build();
    }

    // SByte is signed, so it uses the Java byte range of -128 to 127.
    if (primitiveType instanceof EdmSByte) {
      NumberTypeBuilder numberTypeBuilder = typeBuilder.numberType().integer().range(Byte.MIN_VALUE, Byte.MAX_VALUE);
      if (property.getDefaultValue() != null) {
        numberTypeBuilder = numberTypeBuilder.defaultValue(property.getDefaultValue());
      }
      return numberTypeBuilder.build();
    }

    // An unmatched primitive gets no default value or length facet; its shape comes only from the
    // loaded Java class.
    return typeLoader.load(primitiveType.getDefaultType());
  }
}
