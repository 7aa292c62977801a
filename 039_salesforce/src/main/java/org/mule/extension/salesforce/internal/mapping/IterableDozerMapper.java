/*
 * Maps each element of an Iterable to one fixed target class and returns a new list in iteration
 * order, using a DozerMapper built for every call.
 */
package org.mule.extension.salesforce.internal.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;
import org.mule.extension.salesforce.internal.mapping.factory.MapperFactory;

public class IterableDozerMapper<FROM, TO> implements Function<Iterable<FROM>, List<TO>> {

  private final Class<TO>   clazz;
  private final BeanMapper  beanMapper;

  public IterableDozerMapper(Class<TO> clazz) {
    this(clazz, MapperFactory.dozerMapper());
  }

  public IterableDozerMapper(Class<TO> clazz, BeanMapper beanMapper) {
    this.clazz = clazz;
    this.beanMapper = beanMapper;
  }

  @Override
  public List<TO> apply(Iterable<FROM> parameter) throws Throwable {
    // Elements are copied into a list first because Iterable has no stream method; an empty input
    // gives an empty list.
    List<FROM> result = new ArrayList<>();
    parameter.forEach(result::add);
    return result.stream().map(new DozerMapper<>(clazz, beanMapper)::apply).collect(Collectors.toList());
  }
}
