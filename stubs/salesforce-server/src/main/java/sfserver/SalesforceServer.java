package sfserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import salesforce.server.apex.ApexApi;
import salesforce.server.bulk.BulkRecords;
import salesforce.server.bulk.BulkV1Api;
import salesforce.server.bulk.BulkV2Api;
import salesforce.server.bulk.Reply;
import salesforce.server.streaming.Events;
import salesforce.server.metadata.MetadataApi;

/**
 * Stand-in for a Salesforce organization on 127.0.0.1: SOAP login and the Partner API at /services/Soap/u/, the OAuth token
 * endpoint at /services/oauth2/token. Its one user is {@value #USERNAME} (password {@value #PASSWORD}, security token
 * {@value #SECURITY_TOKEN}), with a second user {@value #OTHER_USERNAME} (same password, no token); its connected app is
 * {@value #CLIENT_ID} / {@value #CLIENT_SECRET}. With an HTTPS port it also serves the API over HTTPS (a self-signed
 * certificate made with the JDK's keytool, kept in a PKCS12 store that clients can trust, password
 * {@value #STORE_PASSWORD}); the token endpoint then names that instance, as the OAuth providers connect to https://host.
 */
public class SalesforceServer implements AutoCloseable {

  public static final String USERNAME = "user@example.com";
  public static final String PASSWORD = "password1";
  public static final String SECURITY_TOKEN = "TOKEN";
  /** A second user, whose password the password jobs can change without locking out the first. */
  public static final String OTHER_USERNAME = "other@example.com";
  public static final String CLIENT_ID = "client-id";
  public static final String CLIENT_SECRET = "client-secret";
  public static final String STORE_PASSWORD = "changeit";

  private final HttpServer server;
  private final HttpsServer httpsServer;
  private final Org org;

  private SalesforceServer(HttpServer server, HttpsServer httpsServer, Org org) {
    this.server = server;
    this.httpsServer = httpsServer;
    this.org = org;
  }

  /** Starts an organization on the port (0 takes a free one). */
  public static SalesforceServer start(int port) throws IOException {
    return start(port, -1, null);
  }

  /**
   * Starts an organization on the HTTP port and, when the HTTPS port is not negative, on that HTTPS port too, with its
   * certificate kept in the given store (a temporary file when null).
   */
  public static SalesforceServer start(int port, int httpsPort, Path store) throws IOException {
    Org org = new Org(USERNAME, PASSWORD, SECURITY_TOKEN);
    org.addUser(OTHER_USERNAME, PASSWORD, "");
    Consumer<HttpServer> apis = apis(org);
    HttpsServer httpsServer = null;
    String instanceUrl = null;
    Certificate[] certificate = new Certificate[1];
    if (httpsPort >= 0) {
      httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
      httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(store, certificate)));
      int actual = httpsServer.getAddress().getPort();
      instanceUrl = "https://127.0.0.1" + (actual == 443 ? "" : ":" + actual);
      contexts(httpsServer, org, instanceUrl, instanceUrl, certificate[0], apis);
      httpsServer.start();
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    contexts(server, org, baseUrl, instanceUrl != null ? instanceUrl : baseUrl, certificate[0], apis);
    server.start();
    return new SalesforceServer(server, httpsServer, org);
  }

  /**
   * The APIs, at their paths; the token endpoint names the instance that OAuth sessions use, and takes JWTs signed with
   * the key of the HTTPS certificate (the connected app's certificate) when there is one.
   */
  private static void contexts(HttpServer server, Org org, String baseUrl, String instanceUrl, Certificate appCertificate,
                               Consumer<HttpServer> apis) {
    server.createContext("/services/Soap/u/", new PartnerEndpoint(org, baseUrl));
    server.createContext("/services/oauth2/token", new OAuthEndpoint(org, instanceUrl, CLIENT_ID, CLIENT_SECRET,
                                                                     appCertificate));
    apis.accept(server);
    server.setExecutor(Executors.newCachedThreadPool());
  }

  /** The org's Bulk, Metadata, Apex and Streaming APIs, made once, so that its HTTP and HTTPS servers serve the same jobs. */
  private static Consumer<HttpServer> apis(Org org) {
    BulkRecords bulk = new BulkRecords(org);
    HttpHandler bulkV1 = Reply.handler(new BulkV1Api(bulk)::handle);
    HttpHandler bulkV2 = Reply.handler(new BulkV2Api(bulk)::handle);
    MetadataApi metadata = new MetadataApi(sessionId -> bulk.user(sessionId) != null, ApexApi.SOURCES);
    ApexApi apex = new ApexApi(sessionId -> bulk.user(sessionId) != null);
    Events events = new Events(org);
    return server -> {
      server.createContext(BulkV1Api.PREFIX, bulkV1);
      server.createContext("/services/data/", bulkV2);
      metadata.register(server);
      apex.register(server);
      events.register(server);
    };
  }

  private static SSLContext sslContext(Path store, Certificate[] certificate) throws IOException {
    try {
      if (store == null) {
        store = Files.createTempDirectory("salesforce-server").resolve("server.p12");
      }
      Files.createDirectories(store.toAbsolutePath().getParent());
      Files.deleteIfExists(store);
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                                           "-genkeypair", "-alias", "salesforce", "-keyalg", "RSA", "-keysize", "2048",
                                           "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                                           "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.toString(),
                                           "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
          .redirectErrorStream(true).start();
      String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (keytool.waitFor() != 0) {
        throw new IOException("keytool failed: " + out);
      }
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(store)) {
        keyStore.load(in, STORE_PASSWORD.toCharArray());
      }
      certificate[0] = keyStore.getCertificate("salesforce");
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, STORE_PASSWORD.toCharArray());
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      return context;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Unable to make the HTTPS certificate", e);
    }
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port();
  }

  public Org org() {
    return org;
  }

  @Override
  public void close() {
    server.stop(0);
    if (httpsServer != null) {
      httpsServer.stop(0);
    }
  }

  /** Arguments: HTTP port (8091), HTTPS port (none), certificate store of the HTTPS port. */
  public static void main(String[] args) throws IOException {
    SalesforceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
                                    args.length > 1 ? Integer.parseInt(args[1]) : -1,
                                    args.length > 2 ? Path.of(args[2]) : null);
    System.out.println("Salesforce stand-in listening on " + server.baseUrl()
        + (server.httpsServer != null ? " and https://127.0.0.1:" + server.httpsServer.getAddress().getPort() : ""));
  }
}
