/*
 * Common type for the protocol bindings; applyBindings does nothing unless an implementation
 * overrides it.
 */
package org.mule.extension.async.apikit.internal.protocols.bindings;

import org.mule.runtime.extension.api.client.params.Parameterizer;

public interface Binding {

  default void applyBindings(Parameterizer parameterizer) {}
}
