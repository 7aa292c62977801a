/*
 * Turns the WSDL settings into a Wsdl by feeding each one to the Wsdl builder and calling build
 * once. Any loading, fetching or parsing happens inside build, not in this method.
 */
package org.mule.extension.soap.internal;

import java.util.Optional;

import org.mule.runtime.extension.api.client.ExtensionsClient;

/**
 * Loads and parses the WSDL of the configuration.
 */
public class WsdlFactory {

  /**
   * The Optional arguments are handed on unchanged, so an absent requester config or token reaches
   * the builder exactly as the caller passed it.
   */
  public Wsdl from(String wsdlLocation, String encoding, String serviceName, String servicePort, boolean schemaValidation,
                   Optional<String> requesterConfig, ExtensionsClient extensionsClient, Optional<String> basicAuthToken) {
    return new Wsdl.WsdlBuilder()
        .atLocation(wsdlLocation)
        .withEncoding(encoding)
        .withServiceName(serviceName)
        .withServicePort(servicePort)
        .withSchemaValidation(schemaValidation)
        .withRequesterConfig(requesterConfig)
        .withExtensionsClient(extensionsClient)
        .withBasicAuthToken(basicAuthToken)
        .build();
  }
}
