package sfserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import salesforce.server.bulk.BulkRecords;
import salesforce.server.bulk.BulkV1Api;
import salesforce.server.bulk.BulkV2Api;
import salesforce.server.bulk.Reply;

/**
 * Stand-in for a Salesforce organization on 127.0.0.1: SOAP login and the Partner API at /services/Soap/u/, the OAuth token
 * endpoint at /services/oauth2/token. Its one user is {@value #USERNAME} (password {@value #PASSWORD}, security token
 * {@value #SECURITY_TOKEN}), with a second user {@value #OTHER_USERNAME} (same password, no token); its connected app is
 * {@value #CLIENT_ID} / {@value #CLIENT_SECRET}.
 */
public class SalesforceServer implements AutoCloseable {

  public static final String USERNAME = "user@example.com";
  public static final String PASSWORD = "password1";
  public static final String SECURITY_TOKEN = "TOKEN";
  /** A second user, whose password the password jobs can change without locking out the first. */
  public static final String OTHER_USERNAME = "other@example.com";
  public static final String CLIENT_ID = "client-id";
  public static final String CLIENT_SECRET = "client-secret";

  private final HttpServer server;
  private final Org org;

  private SalesforceServer(HttpServer server, Org org) {
    this.server = server;
    this.org = org;
  }

  /** Starts an organization on the port (0 takes a free one). */
  public static SalesforceServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    Org org = new Org(USERNAME, PASSWORD, SECURITY_TOKEN);
    org.addUser(OTHER_USERNAME, PASSWORD, "");
    server.createContext("/services/Soap/u/", new PartnerEndpoint(org, baseUrl));
    server.createContext("/services/oauth2/token", new OAuthEndpoint(org, baseUrl, CLIENT_ID, CLIENT_SECRET));
    BulkRecords bulk = new BulkRecords(org);
    server.createContext(BulkV1Api.PREFIX, Reply.handler(new BulkV1Api(bulk)::handle));
    server.createContext("/services/data/", Reply.handler(new BulkV2Api(bulk)::handle));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return new SalesforceServer(server, org);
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
  }

  public static void main(String[] args) throws IOException {
    SalesforceServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
    System.out.println("Salesforce stand-in listening on " + server.baseUrl());
  }
}
