/*
 * All tests share one set of servers started once in servers(): an in-process KDC holding a user
 * and an HTTP service principal, a page server, and a NegotiateProxy that uses the service keytab.
 * Every file they need (keytabs, the user's credential cache and krb5.conf) goes into one temp
 * directory. The JVM-wide properties java.security.krb5.conf and mule.version must be set before
 * any KerberosProxyAuthentication is initialised. Each test builds its own configuration through
 * config(...) and fetches the page with ProxyRequester; the remaining tests check the host-version
 * gate and the AST validation of example and invalid apps.
 */
package org.mule.extension.kerberos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.kerberos.api.KerberosProxyAuthentication;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.ast.api.validation.ValidationResultItem;

import com.sun.net.httpserver.HttpServer;

import host.Ast;
import stub.kerberos.NegotiateProxy;

/**
 * A KDC (Apache Kerby, in-process on 127.0.0.1), a page server, and the Negotiate proxy stand-in; the requester
 * example fetches the page through the proxy with each login mode of the proxy-authentication type.
 */
class KerberosProxyTest {

  /**
   * The realm appears in every principal name and in the generated krb5.conf, so all of them must
   * agree.
   */
  private static final String REALM = "EXAMPLE.COM";
  private static final String PAGE = "Hello through the proxy";

  /**
   * Static, so one directory serves the whole class and the files written in servers() stay
   * available to every test.
   */
  @TempDir
  static Path dir;
  private static SimpleKdcServer kdc;
  private static HttpServer site;
  private static NegotiateProxy proxy;
  private static String url;

  @BeforeAll
  static void servers() throws Exception {
    // A free port is found by binding port 0 and closing the socket; its number is needed both by
    // the KDC and in krb5.conf.
    int kdcPort;
    try (ServerSocket free = new ServerSocket(0)) {
      kdcPort = free.getLocalPort();
    }
    kdc = new SimpleKdcServer();
    kdc.setWorkDir(dir.toFile());
    kdc.setKdcHost("127.0.0.1");
    kdc.setKdcRealm(REALM);
    // The KDC listens on TCP only; udp_preference_limit = 1 in krb5.conf makes the Java client use
    // TCP as well.
    kdc.setAllowUdp(false);
    kdc.setKdcTcpPort(kdcPort);
    kdc.init();
    kdc.start();
    // The user gets a known password so a TGT can be requested for the ticket cache; the HTTP
    // principal gets a random key that is usable only through its exported keytab.
    kdc.createPrincipal("user@" + REALM, "user-password");
    // The principal's host part matches the "localhost" host that config() gives the proxy.
    kdc.createPrincipal("HTTP/localhost@" + REALM);
    kdc.exportPrincipal("user@" + REALM, dir.resolve("user.keytab").toFile());
    kdc.exportPrincipal("HTTP/localhost@" + REALM, dir.resolve("http.keytab").toFile());
    // a login with the ticket cache reads what kinit would have stored
    KrbClient client = kdc.getKrbClient();
    client.storeTicket(client.requestTgt("user@" + REALM, "user-password"), dir.resolve("user.ccache").toFile());

    // the settings the code reads: where the KDC is, and the host version the type's gate checks
    Files.writeString(dir.resolve("krb5.conf"), "[libdefaults]\n default_realm = " + REALM + "\n udp_preference_limit = 1\n"
        + "[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + kdcPort + "\n }\n");
    // These are JVM-wide settings, so they hold for every test; the gate test changes mule.version
    // and then restores it to 4.11.0.
    System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());
    System.setProperty("mule.version", "4.11.0");

    // Port 0 gives an ephemeral port, which is read back when the URL is built.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    site.createContext("/", exchange -> {
      byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    site.start();
    url = "http://127.0.0.1:" + site.getAddress().getPort() + "/page";
    // The proxy accepts Negotiate tokens for the HTTP service, using the keytab exported above;
    // port 0 lets it choose a port, which getPort reports.
    proxy = new NegotiateProxy(0, "HTTP/localhost@" + REALM, dir.resolve("http.keytab").toString());
  }

  @AfterAll
  static void stop() throws Exception {
    // Shut down in the reverse order of start-up.
    proxy.close();
    site.stop(0);
    kdc.stop();
  }

  /**
   * The principal is given without its realm, which is set separately; keytab login with
   * user.keytab is the default mode. initialise() runs the version gate, so it depends on the
   * system properties set in servers().
   */
  private static KerberosProxyAuthentication config(String principal) throws InitialisationException {
    KerberosProxyAuthentication config = new KerberosProxyAuthentication();
    config.setHost("localhost");
    config.setPort(proxy.getPort());
    config.setPrincipal(principal);
    config.setRealm(REALM);
    config.setKeytabPath(dir.resolve("user.keytab").toString());
    config.initialise();
    return config;
  }

  @Test
  void keytabLoginAnswersTheProxyChallenge() throws Exception {
    ProxyRequester.Page page = ProxyRequester.get(url, config("user"));
    assertEquals(200, page.status());
    assertEquals(PAGE, page.body());
    assertEquals(2, page.requests(), "a 407 Negotiate challenge, then the answer");
    assertEquals("user@" + REALM, page.headers().get("x-authenticated-user"));
    assertTrue(page.finished(), "the proxy's reply token completes the handshake");
  }

  @Test
  void ticketCacheLogin() throws Exception {
    KerberosProxyAuthentication config = config("user");
    // The keytab is cleared so the login falls back to the credential cache written in servers().
    config.setKeytabPath(null);
    config.setUseTicketCache(true);
    config.setTicketCachePath(dir.resolve("user.ccache").toString());
    ProxyRequester.Page page = ProxyRequester.get(url, config);
    assertEquals(200, page.status());
    assertEquals(PAGE, page.body());
    assertEquals("user@" + REALM, page.headers().get("x-authenticated-user"));
  }

  @Test
  void preemptiveLoginSendsTheTokenWithTheFirstRequest() throws Exception {
    KerberosProxyAuthentication config = config("user");
    config.setPreemptive(true);
    ProxyRequester.Page page = ProxyRequester.get(url, config);
    assertEquals(200, page.status());
    // The token goes out with the first request, so the proxy never answers 407 and a single
    // request is enough.
    assertEquals(1, page.requests());
  }

  @Test
  void loginFailuresFailTheHeader() throws Exception {
    // unknown principal: its key is in the keytab but the KDC no longer knows it
    kdc.createPrincipal("ghost@" + REALM);
    kdc.exportPrincipal("ghost@" + REALM, dir.resolve("ghost.keytab").toFile());
    kdc.deletePrincipal("ghost@" + REALM);
    // wrong password: the keytab holds a key the principal no longer has
    kdc.createPrincipal("stale@" + REALM);
    kdc.exportPrincipal("stale@" + REALM, dir.resolve("stale.keytab").toFile());
    kdc.deletePrincipal("stale@" + REALM);
    // Recreating the principal gives it a new random key, so the exported keytab no longer
    // matches.
    kdc.createPrincipal("stale@" + REALM);
    for (String principal : List.of("ghost", "stale")) {
      KerberosProxyAuthentication config = config(principal);
      config.setKeytabPath(dir.resolve(principal + ".keytab").toString());
      // The login failure surfaces through the future returned by generateHeader, so it arrives
      // wrapped in an ExecutionException; the extension's message is one level down and the
      // LoginException two levels down.
      ExecutionException e = assertThrows(ExecutionException.class, () -> ProxyRequester.get(url, config));
      assertTrue(e.getCause().getMessage().startsWith("Kerberos authentication failed: "), e.getCause().getMessage());
      assertInstanceOf(LoginException.class, e.getCause().getCause());
    }
    KerberosProxyAuthentication relative = config("user");
    // A relative keytab path is rejected before any login is tried.
    relative.setKeytabPath("user.keytab");
    ExecutionException e = assertThrows(ExecutionException.class, () -> ProxyRequester.get(url, relative));
    assertEquals("Keytab path must be absolute and cannot contain '..' components.", e.getCause().getCause().getMessage());
  }

  @Test
  void theTypeNeedsTheNettyHttpServiceBeforeHost411() throws Exception {
    // An unconfigured instance is enough here, because initialise() succeeds with the netty
    // setting and no host or principal.
    KerberosProxyAuthentication config = new KerberosProxyAuthentication();
    try {
      // Below 4.11 the netty service must be chosen explicitly; from 4.11 on, naming any other
      // implementation is rejected.
      System.setProperty("mule.version", "4.10.0");
      InitialisationException e = assertThrows(InitialisationException.class, config::initialise);
      assertTrue(e.getMessage().startsWith("Kerberos proxy requires Netty HTTP service"), e.getMessage());
      System.setProperty("mule.http.service.implementation", "netty");
      config.initialise();
      System.setProperty("mule.version", "4.11.0");
      System.setProperty("mule.http.service.implementation", "GRIZZLY");
      e = assertThrows(InitialisationException.class, config::initialise);
      assertTrue(e.getMessage().startsWith("Invalid HTTP service implementation 'GRIZZLY'"), e.getMessage());
    } finally {
      // Restores what the other tests rely on: no explicit implementation, and the version set in
      // servers().
      System.clearProperty("mule.http.service.implementation");
      System.setProperty("mule.version", "4.11.0");
    }
  }

  @Test
  void validConfigurationPassesTheValidation() throws Exception {
    // example-app.xml is read from the working directory; an empty list means no validation items
    // at all.
    assertEquals(List.of(), Ast.validate(Ast.parse(Files.readString(Path.of("example-app.xml")))));
  }

  @Test
  void invalidConfigurationsAreReported() throws Exception {
    List<ValidationResultItem> items = Ast.validate(Ast.parse(Files.readString(Path.of("invalid-app.xml"))));
    // One message for each invalid setting in invalid-app.xml, in the order they are reported.
    assertEquals(List.of("Parameter 'host' is required",
                         "Port must be between 1 and 65535, but was 70000",
                         "Port must be a valid number, but was 'x80'",
                         "Parameter 'realm' is required",
                         "Keytab path is required when not using ticket cache (useTicketCache=false or default)"),
                 items.stream().map(ValidationResultItem::getMessage).toList());
    // None of the reported items belong to components in the http namespace.
    assertFalse(items.stream().anyMatch(item -> item.getComponent().getIdentifier().getNamespace().equals("http")));
  }
}
