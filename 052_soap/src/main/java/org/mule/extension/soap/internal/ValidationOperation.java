package org.mule.extension.soap.internal;

import java.io.InputStream;

import org.mule.extension.soap.api.exception.SoapRequestValidatorErrorTypeProvider;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.stereotype.Validator;

/**
 * Contains all functionalities required by an ESB to call SOAP Validator
 */
public class ValidationOperation {

  /**
   * Validates the received request payload against the loaded WSDL.
   */
  @Validator
  @Throws(SoapRequestValidatorErrorTypeProvider.class)
  public void validate(@Config ValidationConfiguration config, @Content TypedValue<InputStream> request,
                       @DisplayName("Soap Action Header") @Optional String soapAction,
                       @DisplayName("Request Content Type") @Optional String mimeType) {
    // An explicit content type overrides the payload's media type. For SOAP 1.2 the action is
    // parsed from this value, so an override must keep its action parameter.
    final String contentType = mimeType == null ? request.getDataType().getMediaType().toString() : mimeType;
    // Under full validation, a null soapAction makes a SOAP 1.1 request fail as a client fault.
    config.getValidator().validate(request.getValue(), soapAction, contentType);
  }

  /**
   * Returns the soap schema for current wsdl.
   *
   * @param config ValidationConfiguration to get the soap schema.
   * @return String containing the soap schema.
   */
  @Summary("Returns the soap schema of the wsdl.")
  @MediaType(value = "text/plain")
  public String soapSchema(@Config ValidationConfiguration config) {
    // Returns the envelope namespace URI of the WSDL's SOAP version, not a schema document.
    return config.getSoapSchema();
  }

  /**
   * Returns the service address for current wsdl.
   *
   * @param config ValidationConfiguration to get the service address.
   * @return String containing the service address.
   */
  @Summary("Returns the service address.")
  @MediaType(value = "text/plain")
  public String serviceAddress(@Config ValidationConfiguration config) {
    return config.getServiceAddress();
  }

  /**
   * Returns the WSDL as stored locally.
   *
   * @param config ValidationConfiguration containing the WSDL.
   * @return InputStream containing the WSDL document.
   */
  @Summary("Returns the WSDL content.")
  @MediaType(value = "application/xml")
  public InputStream wsdl(@Config ValidationConfiguration config) {
    // Each call gives a fresh stream on the stored file; the flow must close it.
    return config.wsdl();
  }

}
