/*
 * Holds the validator's user parameters and, on start, loads the WSDL, keeps the chosen port's
 * SOAP version, address and local file path, and builds the WsdlValidator the operations use.
 * Every accessor except getEncoding reads state set by start, so they return null or fail before
 * start has run. When either basic-auth credential is set, the credentials go to the WSDL loader
 * as a Base64 user:password token.
 */
package org.mule.extension.soap.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.inject.Inject;

import org.mule.extension.soap.api.exception.ValidatorInitializationException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.core.api.util.Base64;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.DefaultEncoding;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.wsdl.parser.model.PortModel;
import org.mule.wsdl.parser.model.SoapBinding;
import org.mule.wsdl.parser.model.version.SoapVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of the SOAP request validator. On start it loads the WSDL and builds the {@link WsdlValidator}.
 */
@Operations(ValidationOperation.class)
public class ValidationConfiguration implements Startable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ValidationConfiguration.class);

  @Inject
  private ExtensionsClient extensionsClient;
  @Parameter
  private String wsdlLocation;
  @Parameter
  @Optional
  private String serviceName;
  @Parameter
  @Optional
  private String servicePort;
  @Parameter
  @Optional(defaultValue = "false")
  private boolean schemaValidationEnabled;
  @Parameter
  @Optional
  private String basicAuthUser;
  @Parameter
  @Optional
  private String basicAuthPassword;
  @Parameter
  @Optional
  private String requesterConfig;
  @DefaultEncoding
  protected String encoding;

  private WsdlValidator validator;
  private Wsdl wsdl;
  private SoapVersion soapVersion;
  private String serviceAddress;
  private String wsdlFile;

  public WsdlValidator getValidator() {
    return validator;
  }

  public String getEncoding() {
    return encoding;
  }

  @Override
  public void start() {
    // requesterConfig is passed as an Optional that is empty when unset; the token comes from
    // getBasicAuthToken.
    wsdl = new WsdlFactory().from(wsdlLocation, encoding, serviceName, servicePort, schemaValidationEnabled,
                                  java.util.Optional.ofNullable(requesterConfig), extensionsClient, getBasicAuthToken());
    PortModel portModel = wsdl.getPortModel();
    // The binding must be non-null and a SoapBinding, otherwise start fails.
    this.soapVersion = ((SoapBinding) Objects.requireNonNull(portModel.getBinding())).getVersion();
    this.serviceAddress = portModel.getAddress();
    this.wsdlFile = wsdl.getLocalFilePath();
    this.validator = new WsdlValidatorBuilder().from(wsdl, schemaValidationEnabled);
  }

  public String getSoapSchema() {
    // Gives the envelope namespace of the SOAP version read in start.
    return this.soapVersion.getEnvelopeNamespace();
  }

  public String getServiceAddress() {
    return serviceAddress;
  }

  public InputStream wsdl() {
    try {
      // Opens a new stream on the stored local file on each call; the caller owns the stream and
      // must close it.
      return new FileInputStream(wsdlFile);
    } catch (IOException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Error reading WSDL from stored file."),
                                     e);
    }
  }

  private java.util.Optional<String> getBasicAuthToken() {
    if (noBasicAuthCredentials()) {
      return java.util.Optional.empty();
    }
    try {
      // For example, user u with an empty password encodes "u:"; the bytes come from the platform
      // default charset.
      return java.util.Optional.of(Base64.encodeBytes((basicAuthUser + ":" + basicAuthPassword).getBytes()));
    } catch (IOException e) {
      throw new ValidatorInitializationException("Error initializing with basic auth credentials.", e);
    }
  }

  private boolean noBasicAuthCredentials() {
    // As a side effect, null credentials are replaced by empty strings, so the encoded text never
    // contains the word null.
    basicAuthUser = java.util.Optional.ofNullable(basicAuthUser).orElse("");
    basicAuthPassword = java.util.Optional.ofNullable(basicAuthPassword).orElse("");
    return basicAuthUser.isEmpty() && basicAuthPassword.isEmpty();
  }
}
