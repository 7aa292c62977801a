package org.mule.extension.ldap;

import java.net.InetAddress;
import java.nio.file.Path;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

/**
 * The directory server of the tests and of the README: UnboundID's in-memory server on 127.0.0.1, with the base DIT of
 * base.ldif (with an admin entry), a plain listener that offers StartTLS and an ldaps listener, both with the test certificate.
 */
public final class LdapServer {

  public static final String BASE_DN = "dc=example,dc=com";
  public static final String ADMIN_DN = "cn=admin,dc=example,dc=com";
  public static final String ADMIN_PASSWORD = "secret";

  private LdapServer() {}

  /** Starts the server; a port of 0 picks a free one. */
  public static InMemoryDirectoryServer start(Path resources, int ldapPort, int ldapsPort) throws Exception {
    InetAddress localhost = InetAddress.getByName("127.0.0.1");
    SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(resources.resolve("server.p12").toFile(), "changeit".toCharArray(),
                                                     "PKCS12", "server"),
                              new TrustAllTrustManager());
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
    config.setListenerConfigs(
        InMemoryListenerConfig.createLDAPConfig("ldap", localhost, ldapPort, ssl.createSSLSocketFactory()),
        InMemoryListenerConfig.createLDAPSConfig("ldaps", localhost, ldapsPort, ssl.createSSLServerSocketFactory(), null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, resources.resolve("base.ldif").toFile());
    server.startListening();
    return server;
  }

  /** Arguments: the plain (and StartTLS) port and the ldaps port, by default 10389 and 10636. */
  public static void main(String[] args) throws Exception {
    int ldapPort = args.length > 0 ? Integer.parseInt(args[0]) : 10389;
    int ldapsPort = args.length > 1 ? Integer.parseInt(args[1]) : 10636;
    start(Path.of("modules/ldap/src/test/resources"), ldapPort, ldapsPort);
    System.out.println("LDAP on 127.0.0.1:" + ldapPort + " (StartTLS), ldaps on 127.0.0.1:" + ldapsPort);
  }
}
