/*
 * Exercises the SOAP request validator extension against calculator WSDLs kept in
 * src/test/resources. config loads example.properties, points it at a WSDL and a port, and applies
 * name/value overrides. validate then streams a request file into the validate operation through
 * Runner.run, and fault expects a ModuleException of a given type and returns its message for
 * exact checks. A valid request yields null, and each broken request ends in its own error type
 * and message. Bad service or port names fail while the Runner is being constructed, before any
 * operation runs.
 */
package org.mule.extension.soap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import host.Runner;
import org.junit.jupiter.api.Test;
import org.mule.extension.soap.api.exception.SoapRequestValidatorErrors;
import org.mule.extension.soap.api.exception.ValidatorInitializationException;
import org.mule.extension.soap.internal.SoapRequestValidatorExtension;
import org.mule.runtime.extension.api.exception.ModuleException;

class SoapRequestValidatorTest {

  /**
   * Made absolute so the path config puts into wsdlLocation doesn't depend on where it is later
   * resolved from.
   */
  static final Path RESOURCES = Path.of("src/test/resources").toAbsolutePath();
  /**
   * SOAPAction used for valid Add requests throughout.
   */
  static final String ADD = "http://example.org/calculator/Add";

  /**
   * overrides alternate key and value and are applied after the defaults, so they win;
   * String.valueOf lets callers pass Booleans and Paths, e.g. "schemaValidationEnabled", false
   * becomes "false".
   */
  static Properties config(String port, Object... overrides) throws Exception {
    Properties properties = Runner.load(Path.of("example.properties"));
    properties.setProperty("wsdlLocation", RESOURCES.resolve("calculator.wsdl").toString());
    properties.setProperty("servicePort", port);
    for (int i = 0; i < overrides.length; i += 2) {
      properties.setProperty((String) overrides[i], String.valueOf(overrides[i + 1]));
    }
    return properties;
  }

  static Object validate(Properties config, String file, String soapAction, String mimeType) throws Exception {
    Map<String, Object> parameters = new HashMap<>();
    // The request stream is opened here; a missing file throws NoSuchFileException before the
    // operation is called.
    parameters.put("request", Files.newInputStream(RESOURCES.resolve(file)));
    parameters.put("soapAction", soapAction);
    parameters.put("mimeType", mimeType);
    // mimeType carries the request's Content-Type, which the validator checks against the port's
    // SOAP version, as the fault cases show.
    return Runner.run(SoapRequestValidatorExtension.class, config, "validate", parameters);
  }

  static String fault(Properties config, String file, String soapAction, String mimeType, SoapRequestValidatorErrors type) {
    // Passing the message into the type assertion shows why a wrong type was raised.
    ModuleException e = assertThrows(ModuleException.class, () -> validate(config, file, soapAction, mimeType));
    assertEquals(type, e.getType(), e.getMessage());
    return e.getMessage();
  }

  @Test
  void validRequestsPassForSoap11FromFileAndSoap12FromHttp() throws Exception {
    // SOAP 1.1 carries the action in the separate soapAction parameter; here the WSDL comes from a
    // file.
    assertNull(validate(config("Calculator11Port"), "add11.xml", ADD, "text/xml; charset=UTF-8"));

    // Serves the same WSDL file over HTTP on a free loopback port to check loading from a URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/calculator.wsdl", exchange -> {
      byte[] wsdl = Files.readAllBytes(RESOURCES.resolve("calculator.wsdl"));
      exchange.sendResponseHeaders(200, wsdl.length);
      exchange.getResponseBody().write(wsdl);
      exchange.close();
    });
    server.start();
    try {
      Properties http = config("Calculator12Port", "wsdlLocation",
                               "http://127.0.0.1:" + server.getAddress().getPort() + "/calculator.wsdl");
      // SOAP 1.2 carries the action as the action parameter of the Content-Type, so soapAction is
      // null.
      assertNull(validate(http, "add12.xml", null, "application/soap+xml; action=\"" + ADD + "\""));
    } finally {
      // Stopped in finally so a failing assertion doesn't leave the port bound.
      server.stop(0);
    }
  }

  @Test
  void schemaImportedFromASubfolderIsFound() throws Exception {
    // This WSDL's imported schema has to be located for the otherwise unchanged Add request to
    // pass.
    Properties config = config("Calculator11Port", "wsdlLocation", RESOURCES.resolve("calculator-types.wsdl"));
    assertNull(validate(config, "add11.xml", ADD, "text/xml"));
  }

  @Test
  void badRequestsEndInTheirFaults() throws Exception {
    Properties soap11 = config("Calculator11Port");
    // Each case breaks one thing in a valid request: the media type, an unknown action, a missing
    // action, a bad body value, an action whose wrapper differs from c:Add, or a SOAP 1.2 envelope
    // sent to a 1.1 port.
    assertEquals("SOAP message expects Content-Type 'text/xml' but received 'application/json'.",
                 fault(soap11, "add11.xml", ADD, "application/json", SoapRequestValidatorErrors.UNSUPPORTED_MEDIA_TYPE));
    assertEquals("The given SOAPAction urn:multiply does not match an operation.",
                 fault(soap11, "add11.xml", "urn:multiply", "text/xml", SoapRequestValidatorErrors.CLIENT_FAULT));
    assertEquals("Missing SOAPAction header.",
                 fault(soap11, "add11.xml", null, "text/xml", SoapRequestValidatorErrors.CLIENT_FAULT));
    assertTrue(fault(soap11, "add11-invalid.xml", ADD, "text/xml", SoapRequestValidatorErrors.CLIENT_FAULT)
        .contains("'two' is not a valid value"));
    // Negate matches an operation, so the failure names the unexpected c:Add wrapper instead of
    // the unmatched action.
    assertTrue(fault(soap11, "add11.xml", "http://example.org/calculator/Negate", "text/xml",
                     SoapRequestValidatorErrors.CLIENT_FAULT).startsWith("Unexpected wrapper element 'c:Add' found."));
    assertEquals("A SOAP 1.2 message is not valid when sent to a SOAP 1.1 only endpoint.",
                 fault(soap11, "add12.xml", ADD, "text/xml", SoapRequestValidatorErrors.VERSION_MISMATCH));
  }

  @Test
  void multipartRequestIsValidatedOnItsRootPart() throws Exception {
    String envelope = Files.readString(RESOURCES.resolve("add11.xml"));
    // The first part is not XML and the second holds the envelope; start="<root>" names the second
    // by Content-ID, so the request passes only if the root part is chosen by start and not by
    // position.
    String body = "--b1\r\nContent-Type: text/xml\r\nContent-ID: <att>\r\n\r\nnot xml\r\n"
        + "--b1\r\nContent-Type: text/xml\r\nContent-ID: <root>\r\n\r\n" + envelope + "\r\n--b1--\r\n";
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("request", new ByteArrayInputStream(body.getBytes()));
    parameters.put("soapAction", ADD);
    parameters.put("mimeType", "multipart/related; type=\"text/xml\"; boundary=b1; start=\"<root>\"");
    assertNull(Runner.run(SoapRequestValidatorExtension.class, config("Calculator11Port"), "validate", parameters));
  }

  @Test
  void schemaValidationOffAcceptsAnyRequest() throws Exception {
    // With schema validation off, a wrong action, a JSON media type and an invalid body together
    // still return null.
    assertNull(validate(config("Calculator11Port", "schemaValidationEnabled", false), "add11-invalid.xml", "urn:x",
                        "application/json"));
  }

  @Test
  void soapSchemaServiceAddressAndWsdlDescribeTheConfiguredPort() throws Exception {
    try (Runner runner = new Runner(SoapRequestValidatorExtension.class, config("Calculator12Port"))) {
      // For Calculator12Port the operations return the SOAP 1.2 envelope namespace, the port's
      // address and the WSDL bytes exactly as stored in the file.
      assertEquals("http://www.w3.org/2003/05/soap-envelope", runner.call("soapSchema", Map.of()));
      assertEquals("http://127.0.0.1:8081/calculator12", runner.call("serviceAddress", Map.of()));
      try (InputStream wsdl = (InputStream) runner.call("wsdl", Map.of())) {
        assertArrayEquals(Files.readAllBytes(RESOURCES.resolve("calculator.wsdl")), wsdl.readAllBytes());
      }
    }
  }

  @Test
  void unknownServiceOrPortFailsAtStart() {
    // The Runner constructor itself throws, so these settings are checked at start; the message
    // names the bad service, or the bad port together with its service.
    assertEquals("Invalid Service[Nope]", assertThrows(ValidatorInitializationException.class,
                                                       () -> new Runner(SoapRequestValidatorExtension.class,
                                                                        config("Calculator11Port", "serviceName", "Nope")))
                                                                            .getMessage());
    assertEquals("Invalid Port[Nope] in Service[CalculatorService]",
                 assertThrows(ValidatorInitializationException.class,
                              () -> new Runner(SoapRequestValidatorExtension.class, config("Nope"))).getMessage());
  }
}
