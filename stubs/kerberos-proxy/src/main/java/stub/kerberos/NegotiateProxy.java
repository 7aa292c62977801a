/*
 * Runs a forward proxy on the loopback address that demands Kerberos proxy authentication. The
 * constructor logs the service principal in from its keytab, and then each request goes through
 * handle, which answers 407 until a Negotiate token is accepted. Accepted requests go to forward,
 * which replays them through the JDK HttpClient and copies the answer back. Each request gets a
 * fresh acceptor context, so no handshake state is kept from one request to the next.
 */
package stub.kerberos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an HTTP forward proxy that asks for Kerberos proxy authentication: a request without a valid
 * "Proxy-Authorization: Negotiate" token gets 407 with "Proxy-Authenticate: Negotiate"; a token that the JDK's GSS
 * acceptor verifies with the service keytab lets the request through to its target, and the answer carries the
 * acceptor's reply token and the authenticated client in "X-Authenticated-User". Listens on 127.0.0.1 only.
 */
public final class NegotiateProxy implements AutoCloseable {

  private static final Set<String> HOP_HEADERS = Set.of("proxy-authorization", "proxy-connection", "connection", "host",
                                                        "content-length", "keep-alive", "upgrade", "expect");

  private final Subject service;
  private final HttpServer server;
  private final HttpClient client = HttpClient.newHttpClient();

  /** Logs in as the service principal (e.g. "HTTP/localhost@EXAMPLE.COM") with its keytab, then listens on the port (0: any). */
  public NegotiateProxy(int port, String servicePrincipal, String keytab) throws IOException, LoginException {
    service = login(servicePrincipal, keytab);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private static Subject login(String principal, String keytab) throws LoginException {
    Map<String, String> options = Map.of("principal", principal, "useKeyTab", "true", "keyTab", keytab, "storeKey", "true",
                                         "isInitiator", "false", "doNotPrompt", "true");
    Configuration config = new Configuration() {

      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                                                                      AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                                      options)};
      }
    };
    LoginContext context = new LoginContext("proxy", new Subject(), null, config);
    context.login();
    return context.getSubject();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
      if (authorization == null || !authorization.regionMatches(true, 0, "Negotiate ", 0, 10)) {
        reply(exchange, 407, "Negotiate", "Proxy authentication required\n");
        return;
      }
      GSSContext context;
      byte[] answer;
      try {
        byte[] token = Base64.getDecoder().decode(authorization.substring(10).trim());
        context = Subject.doAs(service, (PrivilegedExceptionAction<GSSContext>) () -> {
          GSSManager manager = GSSManager.getInstance();
          GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                                                              new Oid[] {new Oid("1.3.6.1.5.5.2"), new Oid("1.2.840.113554.1.2.2")},
                                                              GSSCredential.ACCEPT_ONLY);
          return manager.createContext(credential);
        });
        answer = context.acceptSecContext(token, 0, token.length);
      } catch (Exception e) {
        reply(exchange, 407, "Negotiate", "Proxy authentication failed: " + rootMessage(e) + "\n");
        return;
      }
      String negotiate = answer == null || answer.length == 0 ? null : "Negotiate " + Base64.getEncoder().encodeToString(answer);
      if (!context.isEstablished()) {
        reply(exchange, 407, negotiate == null ? "Negotiate" : negotiate, "Proxy authentication continues\n");
        return;
      }
      forward(exchange, context, negotiate);
    }
  }

  private void forward(HttpExchange exchange, GSSContext context, String negotiate) throws IOException {
    String user;
    try {
      user = context.getSrcName().toString();
      context.dispose();
    } catch (GSSException e) {
      user = "?";
    }
    URI target = exchange.getRequestURI();
    if (target.getScheme() == null) {
      reply(exchange, 400, null, "A proxy request names its target as an absolute URI\n");
      return;
    }
    byte[] body;
    try (InputStream in = exchange.getRequestBody()) {
      body = in.readAllBytes();
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(target)
        .method(exchange.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofByteArray(body));
    exchange.getRequestHeaders().forEach((name, values) -> {
      if (!HOP_HEADERS.contains(name.toLowerCase())) {
        values.forEach(value -> request.header(name, value));
      }
    });
    HttpResponse<byte[]> response;
    try {
      response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    } catch (IOException | IllegalArgumentException e) {
      reply(exchange, 502, null, "Upstream failed: " + e.getMessage() + "\n");
      return;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      reply(exchange, 502, null, "Interrupted\n");
      return;
    }
    response.headers().map().forEach((name, values) -> {
      if (!HOP_HEADERS.contains(name.toLowerCase()) && !name.equalsIgnoreCase("transfer-encoding") && !name.startsWith(":")) {
        values.forEach(value -> exchange.getResponseHeaders().add(name, value));
      }
    });
    if (negotiate != null) {
      exchange.getResponseHeaders().set("Proxy-Authenticate", negotiate);
    }
    exchange.getResponseHeaders().set("X-Authenticated-User", user);
    send(exchange, response.statusCode(), response.body());
  }

  private static void reply(HttpExchange exchange, int status, String proxyAuthenticate, String text) throws IOException {
    if (proxyAuthenticate != null) {
      exchange.getResponseHeaders().set("Proxy-Authenticate", proxyAuthenticate);
    }
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String rootMessage(Throwable e) {
    while (e.getCause() != null) {
      e = e.getCause();
    }
    return e.getMessage();
  }

  /** Runs the proxy until killed: PORT SERVICE_PRINCIPAL KEYTAB (set -Djava.security.krb5.conf to reach the KDC). */
  public static void main(String[] args) throws Exception {
    NegotiateProxy proxy = new NegotiateProxy(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("Negotiate proxy on 127.0.0.1:" + proxy.getPort() + " as " + args[1]);
    Thread.currentThread().join();
  }
}
