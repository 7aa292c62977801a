package org.mule.runtime.extension.api.client;

import org.mule.runtime.extension.api.client.params.Parameterizer;

/** Stand-in for the host's parameterizer of an operation run through the extensions client. */
public interface OperationParameterizer extends Parameterizer<OperationParameterizer> {
}
