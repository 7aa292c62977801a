/*
 * Answers for the one fixed Apex class only, and computes add, subtract, multiply and divide in
 * Java here instead of running the Apex kept in SOURCES, so editing that source text changes
 * nothing a caller receives.
 */
package salesforce.server.apex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an org's Apex web services: the Apex class {@value #CLASS_NAME}, exposed as a REST resource at
 * {@code /services/apexrest/Calculator} (GET with query parameters, POST/PUT/PATCH with a JSON body) and as a SOAP web
 * service at {@code /services/Soap/class/Calculator}, whose WSDL is served at {@code /services/wsdl/class/Calculator}. Its
 * methods (add, subtract, multiply, divide) compute their result from the request's a and b; errors come as the API
 * gives them (REST: a JSON list of errorCode/message with the HTTP status; SOAP: a fault).
 */
public final class ApexApi {

  public static final String CLASS_NAME = "Calculator";
  private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String CLASS_NS = "http://soap.sforce.com/schemas/class/";

  private static final Map<String, BinaryOperator<Double>> METHODS = new LinkedHashMap<>();

  static {
    METHODS.put("add", Double::sum);
    METHODS.put("subtract", (a, b) -> a - b);
    METHODS.put("multiply", (a, b) -> a * b);
    METHODS.put("divide", (a, b) -> {
      if (b == 0) {
        throw new ArithmeticException("System.MathException: Divide by 0");
      }
      return a / b;
    });
  }

  /** The org's Apex classes by name, with their source (as the Metadata API serves them). */
  public static final Map<String, String> SOURCES = Map.of(CLASS_NAME, "@RestResource(urlMapping='/Calculator/*')\n"
      + "global with sharing class Calculator {\n"
      + "    webservice static Double add(Double a, Double b) { return a + b; }\n"
      + "    webservice static Double subtract(Double a, Double b) { return a - b; }\n"
      + "    webservice static Double multiply(Double a, Double b) { return a * b; }\n"
      + "    webservice static Double divide(Double a, Double b) { return a / b; }\n"
      + "    @HttpGet global static Map<String, Object> doGet() { /* operation, a and b of the query */ }\n"
      + "    @HttpPost global static Map<String, Object> doPost(String operation, Double a, Double b) { }\n"
      + "}\n");

  private final Predicate<String> sessions;
  private final Gson gson = new Gson();

  /** The Apex services of an org whose sessions the predicate accepts. */
  public ApexApi(Predicate<String> sessions) {
    this.sessions = sessions;
  }

  /** Serves the REST resources, the SOAP classes and their WSDLs at their paths of the server. */
  public void register(HttpServer server) {
    server.createContext("/services/apexrest/", exchange -> reply(exchange, this::rest));
    server.createContext("/services/Soap/class/", exchange -> reply(exchange, this::soap));
    server.createContext("/services/wsdl/class/", exchange -> reply(exchange, this::wsdl));
  }

  private static final class Answer {

    final int status;
    final String contentType;
    final String body;

    Answer(int status, String contentType, String body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }
  }

  private interface Endpoint {

    Answer answer(HttpExchange exchange) throws Exception;
  }

  private static void reply(HttpExchange exchange, Endpoint endpoint) throws IOException {
    Answer answer;
    try {
      answer = endpoint.answer(exchange);
    } catch (Exception e) {
      // Any exception an endpoint lets escape, such as a non-string operation value in the REST
      // input or a SOAP body that is not well-formed XML, becomes a plain-text 500 carrying the
      // Java exception's text, where the platform answers with its JSON error list or a SOAP
      // fault.
      answer = new Answer(500, "text/plain", e.toString());
    }
    byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", answer.contentType + "; charset=UTF-8");
    exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      exchange.getResponseBody().write(body);
    }
    exchange.close();
  }

  // --- REST

  private Answer rest(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String sessionId = authorization == null ? null : authorization.replaceFirst("^(Bearer|OAuth)\\s+", "");
    if (sessionId == null || !sessions.test(sessionId)) {
      return restError(401, "INVALID_SESSION_ID", "Session expired or invalid");
    }
    String path = exchange.getRequestURI().getPath().substring("/services/apexrest/".length());
    String resource = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
    if (!resource.equals(CLASS_NAME)) {
      return restError(404, "NOT_FOUND", "Could not find a match for URL /" + path);
    }
    String method = exchange.getRequestMethod();
    JsonObject input;
    if (method.equals("GET") || method.equals("DELETE")) {
      input = new JsonObject();
      String query = exchange.getRequestURI().getRawQuery();
      if (query != null) {
        for (String pair : query.split("&")) {
          String[] nameValue = pair.split("=", 2);
          input.addProperty(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
      }
    } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JsonElement json;
      try {
        json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
      } catch (RuntimeException e) {
        return restError(400, "JSON_PARSER_ERROR", "Unexpected character in the request body: " + e.getMessage());
      }
      if (!json.isJsonObject()) {
        return restError(400, "JSON_PARSER_ERROR", "Expected a JSON object as the request body");
      }
      input = json.getAsJsonObject();
    } else {
      return restError(405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed. Allowed are GET,POST,PUT,PATCH,DELETE");
    }
    String operation = input.has("operation") ? input.get("operation").getAsString() : "add";
    try {
      double a = number(input, "a");
      double b = number(input, "b");
      if (!METHODS.containsKey(operation)) {
        throw new IllegalArgumentException("Unknown operation " + operation + ", expected one of " + METHODS.keySet());
      }
      Map<String, Object> result = new LinkedHashMap<>();
      result.put("operation", operation);
      result.put("a", a);
      result.put("b", b);
      result.put("result", METHODS.get(operation).apply(a, b));
      return new Answer(200, "application/json", gson.toJson(result));
    } catch (RuntimeException e) {
      // Errors thrown while running the method come back as 400 here, while the platform reports
      // an unhandled Apex exception in a REST resource as APEX_ERROR with status 500.
      return restError(400, "APEX_ERROR", e.getMessage());
    }
  }

  private static double number(JsonObject input, String name) {
    if (!input.has(name) || input.get(name).isJsonNull()) {
      throw new IllegalArgumentException("System.NullPointerException: Argument " + name + " cannot be null");
    }
    try {
      return input.get(name).getAsDouble();
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("System.TypeException: Invalid double: " + input.get(name).getAsString());
    }
  }

  private Answer restError(int status, String code, String message) {
    return new Answer(status, "application/json", gson.toJson(List.of(Map.of("errorCode", code, "message", message))));
  }

  // --- SOAP

  private Answer soap(HttpExchange exchange) throws Exception {
    String className = exchange.getRequestURI().getPath().substring("/services/Soap/class/".length());
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document request;
    try (InputStream body = exchange.getRequestBody()) {
      request = factory.newDocumentBuilder().parse(body);
    }
    Element header = child(request.getDocumentElement(), "Header");
    Element sessionHeader = header == null ? null : child(header, "SessionHeader");
    Element sessionId = sessionHeader == null ? null : child(sessionHeader, "sessionId");
    if (sessionId == null || !sessions.test(sessionId.getTextContent().trim())) {
      return fault("sf:INVALID_SESSION_ID", "INVALID_SESSION_ID: Invalid Session ID found in SessionHeader: Illegal Session");
    }
    Element body = child(request.getDocumentElement(), "Body");
    Element call = body == null ? null : child(body, null);
    if (call == null) {
      return fault("soapenv:Client", "Missing operation element in the SOAP body");
    }
    String operation = call.getLocalName();
    if (!className.equals(CLASS_NAME) || !METHODS.containsKey(operation)) {
      return fault("soapenv:Client", "No operation available for request {" + call.getNamespaceURI() + "}" + operation
          + ", please check the WSDL for the service.");
    }
    double a;
    double b;
    try {
      // Double.parseDouble takes Java's number forms, such as a trailing d or f or a hexadecimal
      // value, which xsd:double rejects, and it refuses the INF spelling that xsd:double uses for
      // infinity.
      a = Double.parseDouble(text(call, "a"));
      b = Double.parseDouble(text(call, "b"));
    } catch (RuntimeException e) {
      return fault("soapenv:Client", "Unable to parse the arguments of " + operation + ": " + e.getMessage());
    }
    double result;
    try {
      result = METHODS.get(operation).apply(a, b);
    } catch (ArithmeticException e) {
      return fault("soapenv:Server", e.getMessage());
    }
    // The result is written in Java's own form, so a product that overflows reads Infinity rather
    // than the INF of xsd:double.
    return new Answer(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
        + "\" xmlns=\"" + CLASS_NS + CLASS_NAME + "\"><soapenv:Body><" + operation + "Response><result>" + result
        + "</result></" + operation + "Response></soapenv:Body></soapenv:Envelope>");
  }

  private static String text(Element call, String name) {
    Element element = child(call, name);
    if (element == null) {
      throw new IllegalArgumentException("missing element " + name);
    }
    return element.getTextContent().trim();
  }

  /** The first child element of this local name (any element when null), whatever its namespace. */
  private static Element child(Element parent, String localName) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
        return (Element) node;
      }
    }
    return null;
  }

  private static Answer fault(String code, String message) {
    String escaped = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return new Answer(500, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
        + "\" xmlns:sf=\"http://soap.sforce.com/schemas/class/" + CLASS_NAME + "\"><soapenv:Body><soapenv:Fault><faultcode>"
        + code + "</faultcode><faultstring>" + escaped + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
  }

  // --- WSDL

  private Answer wsdl(HttpExchange exchange) {
    String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
    String sessionId = null;
    for (String cookie : cookies.split(";")) {
      if (cookie.trim().startsWith("sid=")) {
        sessionId = cookie.trim().substring("sid=".length());
      }
    }
    if (sessionId == null || !sessions.test(sessionId)) {
      return new Answer(401, "text/html", "<html><body>Invalid session: log in again</body></html>");
    }
    String className = exchange.getRequestURI().getPath().substring("/services/wsdl/class/".length());
    if (!className.equals(CLASS_NAME)) {
      return new Answer(404, "text/html", "<html><body>No Apex class named " + className + " exposes web services</body></html>");
    }
    String host = exchange.getRequestHeaders().getFirst("Host");
    String ns = CLASS_NS + CLASS_NAME;
    StringBuilder types = new StringBuilder();
    StringBuilder messages = new StringBuilder();
    StringBuilder portType = new StringBuilder();
    StringBuilder binding = new StringBuilder();
    for (String method : METHODS.keySet()) {
      types.append("   <xsd:element name=\"").append(method).append("\"><xsd:complexType><xsd:sequence>\n")
          .append("     <xsd:element name=\"a\" type=\"xsd:double\" nillable=\"true\"/>\n")
          .append("     <xsd:element name=\"b\" type=\"xsd:double\" nillable=\"true\"/>\n")
          .append("   </xsd:sequence></xsd:complexType></xsd:element>\n")
          .append("   <xsd:element name=\"").append(method).append("Response\"><xsd:complexType><xsd:sequence>\n")
          .append("     <xsd:element name=\"result\" type=\"xsd:double\" nillable=\"true\"/>\n")
          .append("   </xsd:sequence></xsd:complexType></xsd:element>\n");
      messages.append(" <message name=\"").append(method).append("Request\"><part element=\"tns:").append(method)
          .append("\" name=\"parameters\"/></message>\n")
          .append(" <message name=\"").append(method).append("Response\"><part element=\"tns:").append(method)
          .append("Response\" name=\"parameters\"/></message>\n");
      portType.append("  <operation name=\"").append(method).append("\"><input message=\"tns:").append(method)
          .append("Request\"/><output message=\"tns:").append(method).append("Response\"/></operation>\n");
      binding.append("  <operation name=\"").append(method).append("\"><soap:operation soapAction=\"\"/>")
          .append("<input><soap:header use=\"literal\" part=\"SessionHeader\" message=\"tns:Header\"/><soap:body use=\"literal\"")
          .append(" parts=\"parameters\"/></input><output><soap:body use=\"literal\"/></output></operation>\n");
    }
    // The service address is built from the request's Host header over plain http (and reads null
    // without that header), where the platform's WSDLs give the org's https address.
    String wsdl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + ns + "\" targetNamespace=\"" + ns + "\">\n"
        + " <types>\n  <xsd:schema elementFormDefault=\"qualified\" targetNamespace=\"" + ns + "\">\n"
        + "   <xsd:element name=\"SessionHeader\"><xsd:complexType><xsd:sequence>\n"
        + "     <xsd:element name=\"sessionId\" type=\"xsd:string\"/>\n"
        + "   </xsd:sequence></xsd:complexType></xsd:element>\n"
        + types + "  </xsd:schema>\n </types>\n"
        + " <message name=\"Header\"><part element=\"tns:SessionHeader\" name=\"SessionHeader\"/></message>\n"
        + messages
        + " <portType name=\"" + CLASS_NAME + "PortType\">\n" + portType + " </portType>\n"
        + " <binding name=\"" + CLASS_NAME + "Binding\" type=\"tns:" + CLASS_NAME + "PortType\">\n"
        + "  <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n" + binding + " </binding>\n"
        + " <service name=\"" + CLASS_NAME + "Service\">\n  <port binding=\"tns:" + CLASS_NAME + "Binding\" name=\"" + CLASS_NAME
        + "\">\n   <soap:address location=\"http://" + host + "/services/Soap/class/" + CLASS_NAME + "\"/>\n  </port>\n"
        + " </service>\n</definitions>\n";
    return new Answer(200, "text/xml", wsdl);
  }
}
