/*
 * Builds and holds the result of parsing a WSDL: the schema map, the WSDL model, the chosen port
 * and a local file path for the document. WsdlBuilder collects the settings, picks a resource
 * locator and parses with schema validation on or off. When an SSL failure occurs and a requester
 * config is set, it retries once with the global locator. It writes remote WSDLs to a file in the
 * execution folder.
 */
package org.mule.extension.soap.internal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javax.net.ssl.SSLException;

import org.mule.extension.soap.api.exception.ValidatorInitializationException;
import org.mule.extension.soap.internal.parsers.SchemaValidationDisabledWsdlParser;
import org.mule.extension.soap.internal.parsers.SchemaValidationEnabledWsdlParser;
import org.mule.extension.soap.internal.parsers.WsdlParser;
import org.mule.extension.soap.internal.transport.GlobalResourceLocator;
import org.mule.extension.soap.internal.transport.HttpResourceLocator;
import org.mule.extension.soap.internal.transport.WsdlResourceLocator;
import org.mule.runtime.container.api.MuleFoldersUtil;
import org.mule.runtime.core.api.util.ExceptionUtils;
import org.mule.runtime.core.api.util.FileUtils;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.wsdl.parser.model.PortModel;
import org.mule.wsdl.parser.model.WsdlModel;

/**
 * Holder of the WSDL information.
 */
public class Wsdl {

  private Map<String, String> schemas;
  private String localFilePath;
  private WsdlModel model;
  private PortModel portModel;
  /**
   * Shared by all builders to name downloaded WSDL files.
   */
  private static final Random random = new Random();

  private Wsdl(Map<String, String> schemas, WsdlModel model, PortModel portModel, String localFilePath) {
    this.schemas = schemas;
    this.model = model;
    this.portModel = portModel;
    this.localFilePath = localFilePath;
  }

  public Map<String, String> getSchemas() {
    return schemas;
  }

  public WsdlModel getModel() {
    return model;
  }

  public PortModel getPortModel() {
    return portModel;
  }

  public String getLocalFilePath() {
    return localFilePath;
  }

  /**
   * The {@link WsdlBuilder} parses a WSDL document and holds the parsing information.
   */
  public static class WsdlBuilder {

    private boolean schemaValidation;
    private String wsdlLocation;
    private String encoding;
    /**
     * Passed unchanged to whichever locator is used.
     */
    private Optional<String> basicAuthToken;
    private String requesterConfig;
    private ExtensionsClient extensionsClient;
    private String serviceName;
    private String servicePort;

    public WsdlBuilder withSchemaValidation(boolean schemaValidation) {
      this.schemaValidation = schemaValidation;
      return this;
    }

    public WsdlBuilder atLocation(String wsdlLocation) {
      this.wsdlLocation = wsdlLocation;
      return this;
    }

    public WsdlBuilder withEncoding(String encoding) {
      this.encoding = encoding;
      return this;
    }

    public WsdlBuilder withBasicAuthToken(Optional<String> basicAuthToken) {
      this.basicAuthToken = basicAuthToken;
      return this;
    }

    public WsdlBuilder withRequesterConfig(Optional<String> requesterConfig) {
      // An absent config is stored as an empty string, which getResourceLocator and
      // executeFallback read as no requester. build dereferences this field, so this method must
      // be called before build.
      this.requesterConfig = requesterConfig.orElse("");
      return this;
    }

    public WsdlBuilder withExtensionsClient(ExtensionsClient extensionsClient) {
      this.extensionsClient = extensionsClient;
      return this;
    }

    public WsdlBuilder withServiceName(String serviceName) {
      this.serviceName = serviceName;
      return this;
    }

    public WsdlBuilder withServicePort(String servicePort) {
      this.servicePort = servicePort;
      return this;
    }

    public Wsdl build() {
      WsdlResourceLocator resourceLocator = getResourceLocator();
      // Schema validation only changes which parser kind is used; both kinds receive the service
      // and port names.
      WsdlParser wsdlParser = schemaValidation ? new SchemaValidationEnabledWsdlParser(serviceName, servicePort)
          : new SchemaValidationDisabledWsdlParser(serviceName, servicePort);
      try {
        wsdlParser.parse(wsdlLocation, resourceLocator, encoding);
      } catch (Exception e) {
        // A retry through the global locator happens only when an SSLException is somewhere in the
        // cause chain and a requester config is set. Any other failure, or a failure of the retry,
        // propagates.
        if (executeFallback(e)) {
          resourceLocator = new GlobalResourceLocator(basicAuthToken);
          wsdlParser.parse(wsdlLocation, resourceLocator, encoding);
        } else {
          throw e;
        }
      }
      // The locator kept here is the one that succeeded, so after a fallback the retry's locator
      // supplies the bytes.
      String wsdlFilePath = getWsdlFile(wsdlLocation, resourceLocator.getWsdl(wsdlLocation));
      return new Wsdl(wsdlParser.schemas(), wsdlParser.model(), wsdlParser.portModel(), wsdlFilePath);
    }

    private boolean executeFallback(Exception parsingException) {
      return ExceptionUtils.containsType(parsingException, SSLException.class) && !requesterConfig.isEmpty();
    }

    private WsdlResourceLocator getResourceLocator() {
      // Only locations starting with http that also have a requester config use the HTTP locator;
      // all others go through the global locator.
      if (wsdlLocation.startsWith("http") && !requesterConfig.isEmpty()) {
        return new HttpResourceLocator(requesterConfig, extensionsClient, basicAuthToken);
      }
      return new GlobalResourceLocator(basicAuthToken);
    }

    private String getWsdlFile(String wsdlLocation, byte[] retrievedWsdl) {
      // Remote WSDLs are saved to a local file. Any other location is returned as given as a local
      // path, and the fetched bytes are ignored.
      return wsdlLocation.startsWith("http") ? writeWsdlToFile(retrievedWsdl) : wsdlLocation;
    }

    private String createWsdlPath() {
      // A random long, possibly negative, names the file, for example <execution folder>/-42.wsdl.
      return MuleFoldersUtil.getExecutionFolder().getAbsolutePath() + "/" + random.nextLong() + ".wsdl";
    }

    private String writeWsdlToFile(byte[] wsdl) {
      String wsdlPath = createWsdlPath();
      try {
        File retrievedWsdl = FileUtils.createFile(wsdlPath);
        FileUtils.copyStreamToFile(new ByteArrayInputStream(wsdl), retrievedWsdl);
      } catch (Exception e) {
        // Failures while creating or filling the file surface as initialization errors, with the
        // cause kept.
        throw new ValidatorInitializationException("Error writing WSDL to local file", e);
      }
      return wsdlPath;
    }
  }
}
