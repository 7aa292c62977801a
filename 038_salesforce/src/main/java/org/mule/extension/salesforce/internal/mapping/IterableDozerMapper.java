/*
 * Maps every element of an Iterable into the target class, returning a list in iteration order.
 */
package org.mule.extension.salesforce.internal.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.commons.atlantic.execution.parser.Parser;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;

public class IterableDozerMapper<FROM, TO> implements Parser<Iterable<FROM>, List<TO>> {

  private final Class<TO> clazz;
  private final BeanMapper beanMapper;

  public IterableDozerMapper(Class<TO> clazz) {
    this(clazz, MapperFactory.dozerMapper());
  }

  public IterableDozerMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public List<TO> apply(Iterable<FROM> parameter) throws Throwable {
    // The elements are copied into a list first because an Iterable offers no stream(); empty
    // input gives an empty list.
    List<FROM> result = new ArrayList<>();
    parameter.forEach(result::add);
    // The DozerMapper is created once per call and reused for every element, sharing this
    // instance's BeanMapper.
    return result.stream().map(new DozerMapper<>(clazz, beanMapper)::apply).collect(Collectors.toList());
  }
}
