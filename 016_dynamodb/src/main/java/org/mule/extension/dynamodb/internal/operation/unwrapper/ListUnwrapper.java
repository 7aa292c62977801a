/*
 * Converts a list of one model type into a list of another by running each element through a Dozer
 * mapper toward a fixed target class. It is packaged as a Function so it can be passed wherever
 * such a conversion is expected.
 */
package org.mule.extension.dynamodb.internal.operation.unwrapper;

import com.github.dozermapper.core.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

public class ListUnwrapper<F, T> implements Function<List<F>, List<T>> {

    private final Mapper mapper;
    private final Class<T> conversionClass;

    public ListUnwrapper(Mapper mapper, Class<T> conversionClass) {
        this.mapper = mapper;
        this.conversionClass = conversionClass;
    }

    @Override
    public List<T> apply(List<F> input) throws Throwable {
        // A null input yields a new empty list instead of an error. Element order is kept, and
        // each element is handed to the mapper on its own.
        return Optional
                .ofNullable(input)
                .orElseGet(ArrayList::new).stream()
                .map(object -> mapper.map(object, conversionClass))
                .collect(Collectors.toList());
    }
}
