/*
 * Holds converters keyed by field name and applies a field's converter to its raw value, falling
 * back when none is registered. The factory fills it through addConverterForField before
 * conversion is asked for.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.Base64ValueConverter;
import org.mule.extension.salesforce.internal.datasense.util.converter.impl.UnknownValueConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldValueConverterServiceImpl implements FieldValueConverterService {
  private static final Logger logger = LoggerFactory.getLogger(FieldValueConverterServiceImpl.class);

  /**
   * A later add under the same name replaces the earlier converter; null or empty names are never
   * stored.
   */
  private Map<String, ValueConverter> convertersMap = new HashMap<>();

  public void addConverterForField(@Nullable String fieldName, @NotNull ValueConverter valueConverter) {
    // Rejected names are logged and dropped rather than thrown.
    if (!StringUtils.isEmpty(fieldName)) {
      convertersMap.put(fieldName, valueConverter);
    } else {
      logger.error("Field name for which you want to add converter cannot be null or empty");
    }
  }

  @Override
  @Nullable
  public Object convertValueForField(@NotNull String sobjectType, @Nullable String fieldName, @Nullable Object valueAsObject) {
    // A null or unregistered field name finds nothing, so the fallback below applies; sobjectType
    // must be non-null because equals is called on it.
    ValueConverter valueConverter = getValueConverterByFieldName(fieldName);
    // if there is no converter added to map, the Body of an Attachment is treated as base64,
    // everything else falls back to UnknownValueConverter
    if (valueConverter == null) {
      if (sobjectType.equals("Attachment") && "Body".equals(fieldName)) {
        valueConverter = new Base64ValueConverter();
      } else {
        valueConverter = new UnknownValueConverter();
      }
    }
    return valueConverter.convertValue(valueAsObject);
  }

  /**
   * Returns null for names with no registered converter.
   */
  public ValueConverter getValueConverterByFieldName(String fieldName) {
    return convertersMap.get(fieldName);
  }
}
