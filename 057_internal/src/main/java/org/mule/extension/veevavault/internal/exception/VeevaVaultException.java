/*
 * Wraps connector failures in a Mule ModuleException tagged with a VeevaVaultError type, and
 * builds a JSON failure body describing an error.
 */
package org.mule.extension.veevavault.internal.exception;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

public final class VeevaVaultException extends ModuleException {

  /**
   * Without an explicit type, the error defaults to EXECUTION.
   */
  public VeevaVaultException(String msg, Exception cause) {
    super(msg, VeevaVaultError.EXECUTION, cause);
  }

  public <T extends Enum<T>> VeevaVaultException(String message, ErrorTypeDefinition<T> errorTypeDefinition) {
    super(message, errorTypeDefinition);
  }

  public <T extends Enum<T>> VeevaVaultException(String message, ErrorTypeDefinition<T> errorTypeDefinition,
                                                 Exception cause) {
    super(message, errorTypeDefinition, cause);
  }

  /**
   * Builds {"responseStatus":"FAILURE","errors":[{"type":...,"message":msg}]}. cause must be
   * non-null, because getCause is called on it.
   */
  public static JSONObject getFailureResponse(String msg, Exception cause) {
    JSONArray errors = new JSONArray();
    JSONObject responseJson = new JSONObject();

    // The type is the message of cause's own cause, else "EXECUTION"; for example, a wrapper
    // around an IOException("timeout") gives type "timeout", while an unwrapped cause gives
    // "EXECUTION".
    errors.put(new JSONObject()
                   .put("type", cause.getCause() != null ? cause.getCause().getMessage() : "EXECUTION")
                   .put("message", msg));

    responseJson.put("responseStatus", "FAILURE");
    responseJson.put("errors", errors);

    return responseJson;
  }
}
