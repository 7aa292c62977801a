package org.mule.extension.soap.internal.parsers;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.mule.extension.soap.internal.PortModelFinder;
import org.mule.extension.soap.internal.transport.WsdlResourceLocator;
import org.mule.wsdl.parser.model.PortModel;
import org.mule.wsdl.parser.model.WsdlModel;

/**
 * Parses the WSDL at a location into its model, picks the configured service port and gathers the schemas the
 * requests are validated against. Failures are unchecked.
 */
public abstract class WsdlParser {

  private final String serviceName;
  private final String servicePort;
  private WsdlModel model;
  private PortModel portModel;
  private Map<String, String> schemas;

  protected WsdlParser(String serviceName, String servicePort) {
    this.serviceName = serviceName;
    this.servicePort = servicePort;
  }

  public void parse(String location, WsdlResourceLocator resourceLocator, String encoding) {
    model = org.mule.wsdl.parser.WsdlParser
        .parse(location, url -> new ByteArrayInputStream(resourceLocator.getWsdl(url)), encoding);
    portModel = new PortModelFinder().getServicePort(model, serviceName, servicePort);
    schemas = parseSchemas(location, resourceLocator);
  }

  /**
   * The schemas by location (system id), each as a whole schema document.
   */
  protected abstract Map<String, String> parseSchemas(String location, WsdlResourceLocator resourceLocator);

  public Map<String, String> schemas() {
    return schemas;
  }

  public WsdlModel model() {
    return model;
  }

  public PortModel portModel() {
    return portModel;
  }
}
