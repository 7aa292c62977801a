package org.mule.sdk.api.data.sample;

import org.mule.sdk.api.runtime.operation.Result;

/** Stand-in for the host's provider of an operation's sample output. */
public interface SampleDataProvider<T, A> {

  String getId();

  Result<T, A> getSample() throws SampleDataException;
}
