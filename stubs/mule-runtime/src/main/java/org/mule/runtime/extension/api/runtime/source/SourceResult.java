package org.mule.runtime.extension.api.runtime.source;

import java.util.Optional;

import org.mule.runtime.api.message.Error;

/** Stand-in: how a source's message ended: fine, with an invocation error or with a response error. */
public interface SourceResult {

  boolean isSuccess();

  Optional<Error> getInvocationError();

  Optional<Error> getResponseError();

  SourceCallbackContext getSourceCallbackContext();
}
