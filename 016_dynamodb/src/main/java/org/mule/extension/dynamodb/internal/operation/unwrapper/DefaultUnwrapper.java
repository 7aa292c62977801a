/*
 * Converts an input object into an instance of a fixed target class using a Dozer mapper supplied
 * at construction, passing a null input through as null.
 */
package org.mule.extension.dynamodb.internal.operation.unwrapper;

import java.util.Optional;

import com.github.dozermapper.core.Mapper;
import org.mule.connectors.atlantic.commons.builder.lambda.function.Function;

public class DefaultUnwrapper<F, T> implements Function<F, T> {

    private final Mapper mapper;
    private final Class<T> conversionClass;

    public DefaultUnwrapper(final Mapper mapper, final Class<T> conversionClass) {
        this.mapper = mapper;
        this.conversionClass = conversionClass;
    }

    @Override
    public T apply(F input) throws Throwable {
        // A null input returns null without calling the mapper; any other input is mapped to
        // conversionClass.
        return Optional.ofNullable(input).map(object -> mapper.map(object, conversionClass)).orElse(null);
    }
}
