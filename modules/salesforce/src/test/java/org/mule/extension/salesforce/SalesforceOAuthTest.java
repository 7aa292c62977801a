/*
 * Runs the connector's OAuth connection providers against a SalesforceServer that serves its base
 * URL and also HTTPS on port 443, with a certificate kept in a PKCS12 store. start() loads that
 * store into a trust manager and installs it as the JVM's default SSLContext and
 * HttpsURLConnection socket factory. It keeps the old defaults so stop() can put them back. Each
 * test builds its own Properties through properties() and runs a single operation with Runner.run,
 * so no runner is shared. The cases cover username-password, JWT, an already authorised
 * authorization-code state, a rejected token and a rejected password.
 */
package org.mule.extension.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.salesforce.api.bulk.BulkJobState;
import org.mule.extension.salesforce.api.utility.GetUserInfoResult;
import org.mule.extension.salesforce.internal.extension.SalesforceExtension;
import org.mule.runtime.extension.api.runtime.operation.Result;

import host.Runner;
import sfserver.SalesforceServer;

/**
 * The token endpoint providers: their sessions are valid on the instance the endpoint names, https://127.0.0.1, which the
 * stand-in serves on port 443 with a certificate these tests trust.
 */
class SalesforceOAuthTest {

  private static SalesforceServer server;
  /**
   * The PKCS12 store the server is started with and that start() then loads as the trust store.
   * The JWT test also uses it as its key store under alias salesforce.
   */
  private static Path store;
  private static SSLContext previousContext;
  private static javax.net.ssl.SSLSocketFactory previousFactory;

  @BeforeAll
  static void start() throws Exception {
    store = Files.createTempDirectory("salesforce-oauth").resolve("server.p12");
    server = SalesforceServer.start(0, 443, store);
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(store)) {
      trusted.load(in, SalesforceServer.STORE_PASSWORD.toCharArray());
    }
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    SSLContext context = SSLContext.getInstance("TLS");
    // Null key managers and null randomness: the client only has to trust the server's
    // certificate, not present one of its own.
    context.init(null, trust.getTrustManagers(), null);
    // Saved before the defaults are replaced, so stop() can restore both for code that runs later
    // in the same JVM.
    previousContext = SSLContext.getDefault();
    previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    SSLContext.setDefault(context);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }

  @AfterAll
  static void stop() {
    server.close();
    SSLContext.setDefault(previousContext);
    HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
  }

  /**
   * Builds provider properties from scratch instead of example.properties: the extension class,
   * the connection provider name, the client id and a token endpoint on the server's base URL. The
   * extra values are added last, so they win on any clash.
   */
  private static Properties properties(String connection, Map<String, String> values) {
    Properties properties = new Properties();
    properties.setProperty("extension", SalesforceExtension.class.getName());
    properties.setProperty("connection", connection);
    properties.setProperty("consumerKey", SalesforceServer.CLIENT_ID);
    properties.setProperty("tokenEndpoint", server.baseUrl() + "/services/oauth2/token");
    properties.putAll(values);
    return properties;
  }

  /**
   * The password and the security token go in as separate properties; passing "wrong" as the
   * password gives the rejected case.
   */
  private static Properties userPass(String password) {
    return properties("oauth-user-pass", Map.of("consumerSecret", SalesforceServer.CLIENT_SECRET,
        "username", SalesforceServer.USERNAME, "password", password, "securityToken", SalesforceServer.SECURITY_TOKEN));
  }

  @Test
  void usernamePasswordProvider() throws Exception {
    GetUserInfoResult info = (GetUserInfoResult) Runner.run(SalesforceExtension.class, userPass(SalesforceServer.PASSWORD),
                                                            "getUserInfo", Map.of());
    assertEquals(SalesforceServer.USERNAME, info.getUserName());
  }

  @Test
  void jwtProvider() throws Exception {
    // Signs with the server's own store under alias salesforce and names OTHER_USERNAME as
    // principal. The user returned therefore shows that the principal was used, not USERNAME.
    Properties jwt = properties("jwt", Map.of("keyStore", store.toAbsolutePath().toString(),
        "storePassword", SalesforceServer.STORE_PASSWORD, "certificateAlias", "salesforce",
        "principal", SalesforceServer.OTHER_USERNAME));
    GetUserInfoResult info = (GetUserInfoResult) Runner.run(SalesforceExtension.class, jwt, "getUserInfo", Map.of());
    assertEquals(SalesforceServer.OTHER_USERNAME, info.getUserName());
  }

  @Test
  void authorizationCodeProviderFromAnAuthorisedState() throws Exception {
    // the runner hands the provider the state of a finished dance: its access token and the instance of the callback
    String token = server.org().openSession(server.org().userByName(SalesforceServer.USERNAME));
    // The instanceId is the HTTPS address that start() made trusted, so the session opened above
    // is used against that instance.
    Properties state = properties("config-with-oauth", Map.of("accessToken", token, "instanceId", "https://127.0.0.1"));
    GetUserInfoResult info = (GetUserInfoResult) Runner.run(SalesforceExtension.class, state, "getUserInfo", Map.of());
    assertEquals(SalesforceServer.USERNAME, info.getUserName());
  }

  @Test
  void rejectedTokenOnTheAuthorizationCodeProviderStopsThePoolExpiryThreads() throws Exception {
    // Snapshot taken before the run, so only threads that the failing run started are checked
    // below.
    Set<Thread> before = SalesforceTest.poolExpiryThreads();
    Properties state = properties("config-with-oauth", Map.of("accessToken", "unknown", "instanceId", "https://127.0.0.1"));
    assertThrows(Exception.class, () -> Runner.run(SalesforceExtension.class, state, "getUserInfo", Map.of()));
    // Each new thread gets up to 5 s to end; one still alive after that fails the test under its
    // thread name.
    for (Thread thread : SalesforceTest.poolExpiryThreads()) {
      if (!before.contains(thread)) {
        thread.join(5000);
        assertFalse(thread.isAlive(), thread.getName());
      }
    }
  }

  @Test
  void bulkV2JobOnTheAuthorizationCodeProvider() throws Exception {
    // the provider's own HTTP client carries the 2.0 calls: started on initialise, stopped on dispose
    String token = server.org().openSession(server.org().userByName(SalesforceServer.USERNAME));
    Properties state = properties("config-with-oauth", Map.of("accessToken", token, "instanceId", "https://127.0.0.1"));
    Result<BulkJobState, ?> job = (Result<BulkJobState, ?>) Runner.run(SalesforceExtension.class, state, "createJobBulkApiV2",
        Map.of("objectType", "Account", "operation", "insert",
               "sObjects", new ByteArrayInputStream("Name\nOAuth Bulk\n".getBytes(StandardCharsets.UTF_8))));
    // Reaching UploadComplete is enough here; the test does not wait for processing.
    assertEquals("UploadComplete", job.getOutput().getState());
  }

  @Test
  void rejectedTokenRequestFailsTheConnection() {
    Exception e = assertThrows(Exception.class,
        () -> Runner.run(SalesforceExtension.class, userPass("wrong"), "getUserInfo", Map.of()));
    // String.valueOf turns a null message into text, so a missing message fails the assertion
    // instead of throwing a NullPointerException.
    assertTrue(String.valueOf(e.getMessage()).contains("Failed establishing connection"), e::getMessage);
  }
}
