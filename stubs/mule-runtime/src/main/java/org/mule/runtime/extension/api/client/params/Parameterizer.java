package org.mule.runtime.extension.api.client.params;

/** Stand-in for the host's parameterizer: sets the config and the parameters of a component run through the client. */
public interface Parameterizer<T extends Parameterizer> {

  T withConfigRef(String configurationName);

  T withParameter(String parameterName, Object value);
}
