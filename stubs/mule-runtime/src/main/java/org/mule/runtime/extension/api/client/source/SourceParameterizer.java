package org.mule.runtime.extension.api.client.source;

import org.mule.runtime.extension.api.client.params.Parameterizer;

/** Stand-in for the host's parameterizer of a source started through the extensions client. */
public interface SourceParameterizer extends Parameterizer<SourceParameterizer> {
}
