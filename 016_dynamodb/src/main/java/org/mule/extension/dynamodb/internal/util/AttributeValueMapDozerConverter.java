/*
 * Converts maps of DynamoDB attribute values between the extension's model type and the AWS SDK
 * type. Keys are kept as they are, and each value goes through a Dozer mapper. That mapper starts
 * as a default instance built in the constructor and can be replaced through setMapper, which
 * Dozer calls on converters that implement MapperAware. Both directions share one generic helper
 * and differ only in the target value class.
 */
package org.mule.extension.dynamodb.internal.util;

import com.github.dozermapper.core.DozerBeanMapperBuilder;
import com.github.dozermapper.core.DozerConverter;
import com.github.dozermapper.core.Mapper;
import com.github.dozermapper.core.MapperAware;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.dynamodb.api.model.AttributeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeValueMapDozerConverter
    extends DozerConverter<Map<String, AttributeValue>, Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue>>
    implements MapperAware {

  protected final Logger logger = LoggerFactory.getLogger(getClass());
  private Mapper mapper;

  @SuppressWarnings("unchecked")
  public AttributeValueMapDozerConverter() {
    // Raw casts are needed because a class literal cannot carry the generic map types; Dozer sees
    // Map on both sides.
    super((Class) Map.class, (Class) Map.class);
    mapper = DozerBeanMapperBuilder.buildDefault();
  }

  @Override
  public Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue> convertTo(Map<String, AttributeValue> source,
                                                                                       Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue> destination) {
    return convert(source, com.amazonaws.services.dynamodbv2.model.AttributeValue.class);
  }

  @Override
  public Map<String, AttributeValue> convertFrom(Map<String, com.amazonaws.services.dynamodbv2.model.AttributeValue> source,
                                                 Map<String, AttributeValue> destination) {
    return convert(source, AttributeValue.class);
  }

  /**
   * A null source gives null, not an empty map. Otherwise a new HashMap is built and the
   * destination argument is ignored. An input of {"id" -> value} yields {"id" -> mapper.map(value,
   * destinationClass)}.
   */
  private <S, D> Map<String, D> convert(Map<String, S> source, Class<D> destinationClass) {

    if (source == null)
      return null;

    final Map<String, D> destination = new HashMap<String, D>();

    for (Map.Entry<String, S> sourceEntry : source.entrySet()) {
      // Each key and value is logged at info level before conversion.
      logger.info("Key = {}, Value = {}", sourceEntry.getKey(), sourceEntry.getValue());
      destination.put(sourceEntry.getKey(), mapper.map(sourceEntry.getValue(), destinationClass));
    }

    return destination;
  }

  @Override
  public void setMapper(Mapper mapper) {
    this.mapper = mapper;
  }

}
