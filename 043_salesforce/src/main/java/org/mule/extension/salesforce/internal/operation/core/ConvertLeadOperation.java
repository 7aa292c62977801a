/*
 * Exposes the lead conversion operation. The conversion request comes from the primary payload,
 * and the request header group is first converted by OperationUtil.prepareHeaders. Both, together
 * with the optional read timeout, go to the core service from the connection, and its
 * LeadConvertResult is returned directly. The class keeps no per-call state; only the static
 * logger is shared.
 */
package org.mule.extension.salesforce.internal.operation.core;

import org.mule.extension.salesforce.api.RequestHeaders;
import org.mule.extension.salesforce.api.core.LeadConvertRequest;
import org.mule.extension.salesforce.api.core.LeadConvertResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.error.provider.CoreOperationErrorTypeProvider;
import org.mule.extension.salesforce.internal.operation.util.OperationUtil;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertLeadOperation {

  /**
   * A static logger used for the single debug trace in convertLead.
   */
  private static final Logger logger = LoggerFactory.getLogger(ConvertLeadOperation.class);

  /**
   * Converts a Lead into an Account, Contact, or (optionally) an Opportunity.
   *
   * @param connection         the connection
   * @param leadConvertRequest A {@link LeadConvertRequest} object with the parameters or information needed to convert a lead
   * @return A {@link LeadConvertResult} object.
   */
  @Throws(CoreOperationErrorTypeProvider.class)
  public LeadConvertResult convertLead(@Connection SalesforceConnection connection,
                                       @Content(primary = true) LeadConvertRequest leadConvertRequest,
                                       @ParameterGroup(name = "Request Headers") RequestHeaders requestHeaders,
                                       @ParameterGroup(name = "Read timeout") @Summary("If defined, it overwrites values in configuration.") ReadTimeoutParams readTimeout) {
    // SLF4J renders the request and the header group with their string forms, and it does so only
    // when this guard lets the call through.
    if (logger.isDebugEnabled()) {
      logger.debug("Convert Lead operation was called with the following parameters: {} and request headers: {}", leadConvertRequest, requestHeaders);
    }
    // The service receives whatever prepareHeaders produces, not the RequestHeaders group itself,
    // so header handling changes belong in that helper. Nothing the service throws is caught here.
    return connection.getCoreService().convertLead(leadConvertRequest, OperationUtil.prepareHeaders(requestHeaders), readTimeout);
  }
}
