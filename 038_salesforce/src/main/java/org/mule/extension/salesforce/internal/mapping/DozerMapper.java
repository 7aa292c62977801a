/*
 * Maps one object into the target class with a BeanMapper, by default the one from
 * MapperFactory.dozerMapper(); IterableDozerMapper builds one of these per call to map each
 * element.
 */
package org.mule.extension.salesforce.internal.mapping;

import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;

public class DozerMapper<FROM, TO> implements Parser<FROM, TO> {

  private final Class<TO> clazz;
  private final BeanMapper beanMapper;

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
