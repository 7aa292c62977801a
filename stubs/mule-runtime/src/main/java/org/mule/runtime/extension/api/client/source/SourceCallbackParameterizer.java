package org.mule.runtime.extension.api.client.source;

import org.mule.runtime.extension.api.client.params.Parameterizer;

/** Stand-in for the host's parameterizer of a client source's success or error callback. */
public interface SourceCallbackParameterizer extends Parameterizer<SourceCallbackParameterizer> {
}
