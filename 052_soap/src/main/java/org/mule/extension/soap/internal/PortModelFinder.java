package org.mule.extension.soap.internal;

import static java.lang.String.format;

import org.mule.extension.soap.api.exception.ValidatorInitializationException;
import org.mule.wsdl.parser.model.PortModel;
import org.mule.wsdl.parser.model.ServiceModel;
import org.mule.wsdl.parser.model.WsdlModel;

/**
 * Class in charge of locating the correct {@link PortModel} in a {@link WsdlModel}.
 */
public class PortModelFinder {

  /**
   * Retrieves the service port defined using the given service name and port name strings. If the service name is null, it will
   * load the first service in the WSDL. If the port name is null, it will load the first port available for the given service.
   *
   * @param wsdlModel   The parsed wsdl.
   * @param serviceName The name of the service defined in the wsdl.
   * @param servicePort The name of the port defined in the Service.
   * @return The {@link PortModel} that defines the Service and Port defined by the given params.
   * @throws ValidatorInitializationException If the service name or the port name is not defined in the WSDL.
   */
  public PortModel getServicePort(WsdlModel wsdlModel, String serviceName, String servicePort) {
    // A port name only has meaning within a named service, so it cannot be given alone.
    if (serviceName == null && servicePort != null) {
      throw new ValidatorInitializationException("Service name must be defined if Port name is defined.");
    }
    ServiceModel serviceModel;
    if (serviceName != null) {
      serviceModel = wsdlModel.getService(serviceName);
      if (serviceModel == null) {
        throw new ValidatorInitializationException(format("Invalid Service[%s]", serviceName));
      }
    } else {
      // With no service name, the first service in the model's order is used.
      serviceModel = wsdlModel.getServices().stream().findFirst()
          .orElseThrow(() -> new ValidatorInitializationException("No Service found in the WSDL."));
    }

    PortModel portModel;
    if (servicePort != null) {
      portModel = serviceModel.getPort(servicePort);
      if (portModel == null) {
        // serviceName is non-null here, because a port name requires one.
        throw new ValidatorInitializationException(format("Invalid Port[%s] in Service[%s]", servicePort, serviceName));
      }
    } else {
      // serviceName may be null on this path, which gives messages such as "No Port defined in
      // Service[null]".
      portModel = serviceModel.getPorts().stream().findFirst()
          .orElseThrow(() -> new ValidatorInitializationException(format("No Port defined in Service[%s]", serviceName)));
    }
    return portModel;
  }
}
