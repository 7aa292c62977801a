/*
 * Reads a WSDL through wsdl4j with imports followed. The base document and each import are fetched
 * from the ResourceLocator through the inner Locator, which resolves a relative import location
 * against its parent and records the last location read. The walk then visits every service and
 * port. It keeps a port only when its binding carries a SOAP 1.1 or 1.2 binding element; the first
 * such element decides the version. Each operation is built from its input message: the soap
 * action, the parts in order, and header or attachment flags that collect gathers from soap:header
 * and multipartRelated mime:content. A wsdl4j failure becomes an IllegalArgumentException naming
 * the location.
 */
package org.mule.wsdl.parser;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.mime.MIMEContent;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.mime.MIMEPart;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;

import org.mule.wsdl.parser.locator.ResourceLocator;
import org.mule.wsdl.parser.model.PortModel;
import org.mule.wsdl.parser.model.ServiceModel;
import org.mule.wsdl.parser.model.SoapBinding;
import org.mule.wsdl.parser.model.WsdlModel;
import org.mule.wsdl.parser.model.message.MessageModel;
import org.mule.wsdl.parser.model.message.MessagePart;
import org.mule.wsdl.parser.model.operation.OperationModel;
import org.mule.wsdl.parser.model.operation.OperationType;
import org.mule.wsdl.parser.model.version.SoapVersion;
import org.xml.sax.InputSource;

/**
 * Stand-in for the maker's WSDL parser, over wsdl4j: reads a WSDL (and its imports, through the locator) into the
 * model of its SOAP services, ports, bindings and operations. Ports without a SOAP binding are left out.
 */
public final class WsdlParser {

  private WsdlParser() {}

  public static WsdlModel parse(String location, ResourceLocator locator, String encoding) {
    try {
      WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
      reader.setFeature("javax.wsdl.verbose", false);
      reader.setFeature("javax.wsdl.importDocuments", true);
      Definition definition = reader.readWSDL(new Locator(location, locator, encoding));
      List<ServiceModel> services = new ArrayList<>();
      for (Service service : (Collection<Service>) definition.getAllServices().values()) {
        List<PortModel> ports = new ArrayList<>();
        for (Port port : (Collection<Port>) service.getPorts().values()) {
          SoapVersion version = version(port.getBinding());
          if (version != null) {
            SoapBinding binding = new SoapBinding(port.getBinding().getQName().getLocalPart(), version);
            ports.add(new PortModel(port.getName(), address(port), binding, operations(port.getBinding())));
          }
        }
        services.add(new ServiceModel(service.getQName().getLocalPart(), ports));
      }
      return new WsdlModel(location, services);
    } catch (WSDLException e) {
      throw new IllegalArgumentException("Error parsing WSDL [" + location + "]: " + e.getMessage(), e);
    }
  }

  private static SoapVersion version(Binding binding) {
    if (binding == null) {
      return null;
    }
    for (Object element : binding.getExtensibilityElements()) {
      if (element instanceof javax.wsdl.extensions.soap.SOAPBinding) {
        return SoapVersion.SOAP11;
      }
      if (element instanceof SOAP12Binding) {
        return SoapVersion.SOAP12;
      }
    }
    return null;
  }

  private static String address(Port port) {
    for (Object element : port.getExtensibilityElements()) {
      if (element instanceof SOAPAddress) {
        return ((SOAPAddress) element).getLocationURI();
      }
      if (element instanceof SOAP12Address) {
        return ((SOAP12Address) element).getLocationURI();
      }
    }
    return null;
  }

  private static List<OperationModel> operations(Binding binding) {
    List<OperationModel> operations = new ArrayList<>();
    for (BindingOperation operation : (List<BindingOperation>) binding.getBindingOperations()) {
      String soapAction = null;
      for (Object element : operation.getExtensibilityElements()) {
        if (element instanceof SOAPOperation) {
          soapAction = ((SOAPOperation) element).getSoapActionURI();
        } else if (element instanceof SOAP12Operation) {
          soapAction = ((SOAP12Operation) element).getSoapActionURI();
        }
      }
      Set<String> headers = new HashSet<>();
      Set<String> attachments = new HashSet<>();
      if (operation.getBindingInput() != null) {
        collect(operation.getBindingInput().getExtensibilityElements(), headers, attachments, false);
      }
      List<MessagePart> parts = new ArrayList<>();
      Message message = operation.getOperation().getInput() == null ? null : operation.getOperation().getInput().getMessage();
      if (message != null) {
        for (Part part : (List<Part>) message.getOrderedParts(null)) {
          parts.add(new MessagePart(part.getName(), part.getElementName(), part.getTypeName(),
                                    headers.contains(part.getName()), attachments.contains(part.getName())));
        }
      }
      String messageName = message == null ? null : message.getQName().getLocalPart();
      operations.add(new OperationModel(operation.getName(), soapAction, new OperationType(new MessageModel(messageName, parts))));
    }
    return operations;
  }

  /** Header parts from soap:header, attachment parts from the mime:content of a multipartRelated input. */
  private static void collect(List<?> elements, Set<String> headers, Set<String> attachments, boolean inMime) {
    for (Object element : elements) {
      if (element instanceof SOAPHeader) {
        headers.add(((SOAPHeader) element).getPart());
      } else if (element instanceof SOAP12Header) {
        headers.add(((SOAP12Header) element).getPart());
      } else if (element instanceof MIMEContent && inMime) {
        attachments.add(((MIMEContent) element).getPart());
      } else if (element instanceof MIMEMultipartRelated) {
        for (MIMEPart part : (List<MIMEPart>) ((MIMEMultipartRelated) element).getMIMEParts()) {
          collect(part.getExtensibilityElements(), headers, attachments, true);
        }
      }
    }
  }

  private static final class Locator implements WSDLLocator {

    private final String base;
    private final ResourceLocator locator;
    private final String encoding;
    private String latest;

    Locator(String base, ResourceLocator locator, String encoding) {
      this.base = base;
      this.locator = locator;
      this.encoding = encoding;
    }

    private InputSource source(String location) {
      latest = location;
      InputStream stream = locator.getResource(location);
      InputSource source = new InputSource(stream);
      source.setSystemId(location);
      if (encoding != null) {
        source.setEncoding(encoding);
      }
      return source;
    }

    @Override
    public InputSource getBaseInputSource() {
      return source(base);
    }

    @Override
    public InputSource getImportInputSource(String parentLocation, String importLocation) {
      return source(resolve(parentLocation, importLocation));
    }

    @Override
    public String getBaseURI() {
      return base;
    }

    @Override
    public String getLatestImportURI() {
      return latest;
    }

    @Override
    public void close() {}
  }

  /** An import's location against the document that names it; absolute locations stay as they are. */
  public static String resolve(String parentLocation, String location) {
    if (location.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") || location.startsWith("/") || parentLocation == null) {
      return location;
    }
    return URI.create(parentLocation.replace(" ", "%20")).resolve(location.replace(" ", "%20")).toString().replace("%20", " ");
  }
}
