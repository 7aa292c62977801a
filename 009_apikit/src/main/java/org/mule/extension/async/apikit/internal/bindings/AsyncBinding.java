/*
 * Common type for channel and message bindings, which add their parameters to a Parameterizer.
 */
package org.mule.extension.async.apikit.internal.bindings;

import org.mule.runtime.extension.api.client.params.Parameterizer;

public interface AsyncBinding {

  /**
   * The default adds no parameters, so bindings that don't override it contribute nothing.
   */
  default void applyBindings(Parameterizer parameterizer) {};
}
