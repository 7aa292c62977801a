/*
 * Keys each element by the mapper's result for the list [element, zero-based index]; when two keys
 * collide, the later element replaces the earlier one.
 */
package org.mule.extension.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class GraphQLFunctions {

  public static Map<Object, Object> withKeysFrom(Collection<Object> results, Function<Collection<Object>, Object> mapper) {
    Map<Object, Object> finalMapping = new HashMap<>();

    int index = 0;
    for (Object result : results) {
      finalMapping.put(mapper.apply(Arrays.asList(result, index)), result);
      index++;
    }

    return finalMapping;
  }
}
