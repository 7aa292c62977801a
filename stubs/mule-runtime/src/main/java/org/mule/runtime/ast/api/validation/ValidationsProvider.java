package org.mule.runtime.ast.api.validation;

import java.util.List;
import java.util.function.Supplier;

/** Stand-in for the host's source of extra configuration validations, found through META-INF/services. */
public interface ValidationsProvider extends Supplier<List<Validation>> {
}
