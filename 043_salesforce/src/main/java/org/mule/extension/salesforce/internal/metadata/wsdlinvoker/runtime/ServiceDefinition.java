/*
 * Immutable holder of the per-service values a SOAP call needs; instances come only from create
 * because the constructor is private. SoapClient sends requests to the base endpoint plus the
 * call's path, and uses the namespace for an empty request element. The header builder receives
 * the whole definition.
 */
package org.mule.extension.salesforce.internal.metadata.wsdlinvoker.runtime;

/**
 * A SOAP service: its namespace, service and port names, the endpoint its calls go to and the prefix of its header elements.
 */
public class ServiceDefinition {

  private final String namespace;
  private final String serviceName;
  private final String portName;
  /**
   * SoapClient joins this to the call's endpoint path with no separator, so any slash between the
   * two must come from one of them.
   */
  private final String baseEndpoint;
  private final String headerPrefix;

  private ServiceDefinition(String namespace, String serviceName, String portName, String baseEndpoint, String headerPrefix) {
    this.namespace = namespace;
    this.serviceName = serviceName;
    this.portName = portName;
    this.baseEndpoint = baseEndpoint;
    this.headerPrefix = headerPrefix;
  }

  public static ServiceDefinition create(String namespace, String serviceName, String portName, String baseEndpoint,
                                         String headerPrefix) {
    return new ServiceDefinition(namespace, serviceName, portName, baseEndpoint, headerPrefix);
  }

  public String getNamespace() {
    return namespace;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getPortName() {
    return portName;
  }

  public String getBaseEndpoint() {
    return baseEndpoint;
  }

  public String getHeaderPrefix() {
    return headerPrefix;
  }
}
