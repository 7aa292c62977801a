package org.mule.runtime.extension.api.client;

import java.util.Map;

import org.mule.runtime.extension.api.runtime.operation.Result;

/** Stand-in for the host's client that runs an operation of another extension of the application. */
public interface ExtensionsClient {

  <T, A> Result<T, A> execute(String extension, String operation, Map<String, Object> parameters);
}
