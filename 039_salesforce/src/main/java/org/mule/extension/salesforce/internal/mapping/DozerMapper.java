/*
 * Adapts a BeanMapper to the single-argument Function type, so a mapping to one fixed class can be
 * passed wherever a function is expected.
 */
package org.mule.extension.salesforce.internal.mapping;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;

public class DozerMapper<FROM, TO> implements Function<FROM, TO> {

  private final Class<TO>   clazz;
  private final BeanMapper beanMapper;

  /**
   * Falls back to the mapper from MapperFactory.dozerMapper().
   */
  public DozerMapper(Class<TO> clazz) {
    this(clazz, MapperFactory.dozerMapper());
  }

  public DozerMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public TO apply(FROM parameter) {
    return beanMapper.map(parameter, clazz);
  }
}
