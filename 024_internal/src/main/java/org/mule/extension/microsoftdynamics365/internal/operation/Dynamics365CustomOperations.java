/*
 * Exposes two free-form Dynamics 365 operations. doAction trims the action's metadata key down to
 * the action name before calling the connection. invoke resolves a possibly relative address
 * against the connection's API endpoint before sending the raw request. Both pass the
 * configuration's encoding along.
 */
package org.mule.extension.microsoftdynamics365.internal.operation;

import java.util.Map;

import org.mule.extension.microsoftdynamics365.api.utils.rest.InvokeHttpMethod;
import org.mule.extension.microsoftdynamics365.internal.config.Dynamics365Configuration;
import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
import org.mule.extension.microsoftdynamics365.internal.error.provider.Dynamics365ErrorTypeProvider;
import org.mule.extension.microsoftdynamics365.internal.metadata.DoActionMetadataResolver;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Actions and plain HTTP calls on the Web API.
 */
@Throws(Dynamics365ErrorTypeProvider.class)
public class Dynamics365CustomOperations {

  /**
   * The metadata keys of bound actions read "name for entity type": only the name goes into the address.
   */
  private static final String BOUND_KEY_SEPARATOR = " for ";

  @DisplayName("Do action")
  @Summary("Calls an action: bound to a record when its entity set and id are given, else unbound")
  @OutputResolver(output = DoActionMetadataResolver.class)
  public Map<String, Object> doAction(@Config Dynamics365Configuration config,
                                      @Connection Dynamics365Connection connection,
                                      @MetadataKeyId(DoActionMetadataResolver.class) String actionName,
                                      @Optional String boundEntityType,
                                      @Optional String boundEntityId,
                                      @Content @TypeResolver(DoActionMetadataResolver.class) @Optional Map<String, Object> parameters) {
    // Keeps the text before the first separator, e.g. "WinOpportunity for opportunity" becomes
    // "WinOpportunity"; a key without the separator passes through whole.
    String action = actionName.contains(BOUND_KEY_SEPARATOR)
        ? actionName.substring(0, actionName.indexOf(BOUND_KEY_SEPARATOR)) : actionName;
    // The bound type and id go through untouched, and parameters may be null, since the content is
    // optional and not NullSafe.
    return connection.doAction(action, boundEntityType, boundEntityId, parameters, config.getEncoding());
  }

  /**
   * Headers are NullSafe, so an omitted map arrives empty rather than null; an omitted body stays
   * null.
   */
  @DisplayName("Invoke")
  @Summary("Sends a request with the given method to an address of the Web API and returns status, headers and body")
  public Map<String, Object> invoke(@Config Dynamics365Configuration config,
                                    @Connection Dynamics365Connection connection,
                                    String uri,
                                    InvokeHttpMethod httpMethod,
                                    @Optional @NullSafe Map<String, String> headers,
                                    @Optional @Content String body) {
    // Any uri starting with "http" counts as absolute, which covers https too. Anything else is
    // appended to the endpoint with no separator added, so the slash between them must come from
    // one side or the other.
    String address = uri.startsWith("http") ? uri : connection.getApiEndpoint() + uri;
    return connection.invoke(address, httpMethod, headers, body, config.getEncoding());
  }
}
