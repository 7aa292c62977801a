/*
 * Runs LDAPConnector operations and sources through Runner against an in-memory UnboundID
 * directory started once from src/test/resources and shared by all tests. Each call builds fresh
 * Properties naming the connector, a connection provider, the server URL and the admin bind
 * credentials; most calls open a one-shot Runner, and a test that needs state across calls keeps
 * one Runner open. The seeded data includes alice and bob under ou=people and the groups managers
 * and staff. Entries added by a test stay for the rest of the run, so each test writes under DNs
 * of its own. Further tests cover the TLS and SSL providers, error types, and how schema and
 * configuration shape attribute values.
 */
package org.mule.extension.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.extension.LDAPConnector;
import org.mule.extension.ldap.internal.model.LDAPSingleValueEntryAttribute;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.runtime.operation.Result;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import host.Runner;

class LdapConnectorTest {

  /**
   * Resolved against the working directory; it holds the directory data and the truststore.
   */
  private static final Path RESOURCES = Path.of("src/test/resources");
  private static final String PEOPLE = "ou=people,dc=example,dc=com";
  private static final String ALICE = "uid=alice," + PEOPLE;

  private static InMemoryDirectoryServer server;

  @BeforeAll
  static void startServer() throws Exception {
    // The ldap and ldaps listener ports are read back by name with getListenPort when URLs are
    // built.
    server = LdapServer.start(RESOURCES, 0, 0);
  }

  @AfterAll
  static void stopServer() {
    // true also closes connections that are still open.
    server.shutDown(true);
  }

  /**
   * Every configuration binds as the directory admin; a test changes authPassword on the returned
   * object to test a failed connection.
   */
  private static Properties props(String connection, String url) {
    Properties props = new Properties();
    props.setProperty("extension", LDAPConnector.class.getName());
    props.setProperty("connection", connection);
    props.setProperty("url", url);
    props.setProperty("authDn", LdapServer.ADMIN_DN);
    props.setProperty("authPassword", LdapServer.ADMIN_PASSWORD);
    return props;
  }

  private static Properties basic() {
    return props("basic", "ldap://127.0.0.1:" + server.getListenPort("ldap"));
  }

  /**
   * Adds the PKCS12 truststore the tls and ssl providers use to accept the server's certificate.
   */
  private static Properties secure(String connection, String url) {
    Properties props = props(connection, url);
    props.setProperty("trustStorePath", RESOURCES.resolve("truststore.p12").toString());
    props.setProperty("trustStorePassword", "changeit");
    return props;
  }

  /**
   * Each call opens its own Runner on the plain connection, so no state carries over between
   * calls.
   */
  private static Object run(String operation, Map<String, ?> params) throws Exception {
    return Runner.run(LDAPConnector.class, basic(), operation, params);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> lookup(String dn) throws Exception {
    return (Map<String, Object>) run("lookup", Map.of("dn", dn));
  }

  private static void addPerson(String dn, String uid) throws Exception {
    // inetOrgPerson requires cn and sn, so both are filled with the uid.
    run("add", Map.of("entry", Map.of("dn", dn, "uid", uid, "cn", uid, "sn", uid), "structuralObjectClass", "inetOrgPerson"));
  }

  private static String now() {
    // LDAP generalized time to the second in UTC with a trailing Z, the form the sources' since
    // parameter receives.
    return LocalDateTime.now(Clock.systemUTC()).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "Z";
  }

  private static LDAPErrorType errorType(String operation, Map<String, ?> params) {
    LDAPException e = assertThrows(LDAPException.class, () -> run(operation, params));
    // Fails the test unless an LDAPException is thrown, then returns its type for comparison.
    return (LDAPErrorType) e.getType();
  }

  // ---------------------------------------------------------------- jobs

  @Test
  @SuppressWarnings("unchecked")
  void bindAsAnotherUserReturnsItsEntry() throws Exception {
    Map<String, Object> entry = (Map<String, Object>) run("bind", Map.of("authDn", ALICE, "authPassword", "alicepw"));
    assertEquals(ALICE, entry.get("dn"));
    // A single-valued attribute such as cn comes back as a plain string.
    assertEquals("Alice Smith", entry.get("cn"));
  }

  @Test
  void unbindClosesTheConnection() throws Exception {
    try (Runner runner = new Runner(LDAPConnector.class, basic())) {
      // Both calls use the same Runner, so the lookup runs on the connection that unbind closed
      // and fails with CONNECTIVITY.
      runner.call("unbind", Map.of());
      LDAPException e = assertThrows(LDAPException.class, () -> runner.call("lookup", Map.of("dn", ALICE)));
      assertEquals(LDAPErrorType.CONNECTIVITY, e.getType());
    }
  }

  @Test
  void addCompletesObjectClassesFromTheSchema() throws Exception {
    addPerson("uid=carol," + PEOPLE, "carol");
    // The superclasses of the structural class are added from the schema, in this order.
    assertEquals(List.of("inetOrgPerson", "organizationalPerson", "person", "top"),
                 lookup("uid=carol," + PEOPLE).get("objectClass"));
  }

  @Test
  void modifyReplacesValues() throws Exception {
    addPerson("uid=mod," + PEOPLE, "mod");
    // A list value gives a multi-valued attribute; sn's old value is replaced.
    run("modify", Map.of("entry", Map.of("dn", "uid=mod," + PEOPLE, "sn", "Changed", "mail", List.of("a@x.org", "b@x.org"))));
    Map<String, Object> entry = lookup("uid=mod," + PEOPLE);
    assertEquals("Changed", entry.get("sn"));
    assertEquals(List.of("a@x.org", "b@x.org"), entry.get("mail"));
  }

  @Test
  void renameMovesTheEntry() throws Exception {
    addPerson("uid=old," + PEOPLE, "old");
    run("rename", Map.of("oldDn", "uid=old," + PEOPLE, "newDn", "uid=new," + PEOPLE));
    // exists returns a Boolean, which compares equal to the boxed false.
    assertEquals(false, run("exists", Map.of("dn", "uid=old," + PEOPLE)));
    assertEquals("uid=new," + PEOPLE, lookup("uid=new," + PEOPLE).get("dn"));
  }

  @Test
  void deleteRemovesTheEntry() throws Exception {
    addPerson("uid=gone," + PEOPLE, "gone");
    run("delete", Map.of("dn", "uid=gone," + PEOPLE));
    assertEquals(false, run("exists", Map.of("dn", "uid=gone," + PEOPLE)));
  }

  @Test
  void singleValueAttributeAddModifyDelete() throws Exception {
    String dn = "uid=single," + PEOPLE;
    addPerson(dn, "single");
    run("addSingleValueAttribute", Map.of("dn", dn, "attributeName", "title", "attributeValue", "Engineer"));
    assertEquals("Engineer", lookup(dn).get("title"));
    run("modifySingleValueAttribute", Map.of("dn", dn, "attributeName", "title", "attributeValue", "Manager"));
    assertEquals("Manager", lookup(dn).get("title"));
    run("deleteSingleValueAttribute", Map.of("dn", dn, "attributeName", "title"));
    // After the delete, the attribute is missing from the map rather than present with no value.
    assertFalse(lookup(dn).containsKey("title"));
  }

  @Test
  void multiValueAttributeAddModifyDelete() throws Exception {
    String dn = "uid=multi," + PEOPLE;
    addPerson(dn, "multi");
    run("addMultiValueAttribute", Map.of("dn", dn, "attributeName", "mail", "attributeValues", List.of("1@x.org", "2@x.org")));
    assertEquals(List.of("1@x.org", "2@x.org"), lookup(dn).get("mail"));
    run("modifyMultiValueAttribute", Map.of("dn", dn, "attributeName", "mail", "attributeValues", List.of("3@x.org", "4@x.org")));
    assertEquals(List.of("3@x.org", "4@x.org"), lookup(dn).get("mail"));
    run("deleteMultiValueAttribute", Map.of("dn", dn, "attributeName", "mail", "attributeValues", List.of("3@x.org")));
    // With one value left, mail comes back as a plain string instead of a one-element list.
    assertEquals("4@x.org", lookup(dn).get("mail"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void lookupReturnsOnlyTheAttributesAsked() throws Exception {
    Map<String, Object> entry = (Map<String, Object>) run("lookup", Map.of("dn", ALICE, "attributes", List.of("mail")));
    // The map equals exactly this one entry, so not even dn is returned when attributes are
    // listed.
    assertEquals(Map.of("mail", "alice@example.com"), entry);
  }

  @Test
  void existsTellsPresentFromMissing() throws Exception {
    assertEquals(true, run("exists", Map.of("dn", ALICE)));
    assertEquals(false, run("exists", Map.of("dn", "uid=nobody," + PEOPLE)));
  }

  @Test
  @SuppressWarnings("unchecked")
  void searchFiltersUnderTheBaseDn() throws Exception {
    List<Map<String, Object>> entries = (List<Map<String, Object>>) run("search",
        Map.of("baseDn", "dc=example,dc=com", "filter", "(&(objectClass=person)(mail=*@example.com))", "scope", "SUB_TREE", "attributes", List.of("uid")));
    // Sorted before comparing, because the directory's result order is not relied on.
    assertEquals(List.of("alice", "bob"), entries.stream().map(e -> e.get("uid")).sorted().collect(Collectors.toList()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void pagedSearchReadsEveryPageInTheAskedOrder() throws Exception {
    // A page size of 1 takes one round trip per group, and orderBy cn fixes the order that is
    // asserted.
    List<Map<String, Object>> entries = (List<Map<String, Object>>) run("pagedResultSearch",
        Map.of("baseDn", "ou=groups,dc=example,dc=com", "filter", "(objectClass=groupOfNames)", "pageSize", 1,
               "fetchSize", 1, "orderBy", "cn", "attributes", List.of("cn")));
    assertEquals(List.of("managers", "staff"), entries.stream().map(e -> e.get("cn")).collect(Collectors.toList()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void searchOneReturnsTheFirstMatchOrNull() throws Exception {
    Map<String, Object> entry = (Map<String, Object>) run("searchOne",
        Map.of("baseDn", PEOPLE, "filter", "(uid=bob)"));
    assertEquals("Bob Jones", entry.get("cn"));
    // No match gives null rather than an error.
    assertNull(run("searchOne", Map.of("baseDn", PEOPLE, "filter", "(uid=nobody)")));
  }

  @Test
  void ldapEntryToLdifEncodesWhatIsNotSafe() throws Exception {
    // The DN holds a non-ASCII character and sn starts with a space; LDIF writes both
    // base64-encoded after "::".
    Object ldif = run("ldapEntryToLdif", Map.of("entry", Map.of("dn", "cn=Zoë,dc=example,dc=com", "sn", " lead")));
    // Line endings are normalised so the checks can use \n.
    String text = String.valueOf(ldif).replace("\r\n", "\n");
    assertTrue(text.startsWith("dn:: Y249Wm/DqyxkYz1leGFtcGxlLGRjPWNvbQ==\n"), text);
    assertTrue(text.contains("sn:: IGxlYWQ=\n"), text);
  }

  @Test
  @SuppressWarnings("unchecked")
  void newObjectsEmitsEntriesCreatedSinceTheGivenTime() throws Exception {
    // The parent unit is added before since is taken, so it is older than since; only the person
    // is added afterwards.
    run("add", Map.of("entry", Map.of("dn", "ou=fresh,dc=example,dc=com", "ou", "fresh"), "structuralObjectClass", "organizationalUnit"));
    String since = now();
    addPerson("uid=newcomer,ou=fresh,dc=example,dc=com", "newcomer");
    try (Runner runner = new Runner(LDAPConnector.class, basic())) {
      List<Result<?, ?>> results = runner.source("new-objects",
          Map.of("baseDn", "ou=fresh,dc=example,dc=com", "since", since, "attributes", new ArrayList<>(List.of("uid"))), 1, 10000);
      Map<String, Object> entry = (Map<String, Object>) results.get(0).getOutput();
      assertEquals("newcomer", entry.get("uid"));
      // createTimestamp is present in the emitted entry although only uid was asked for.
      assertTrue(entry.containsKey("createTimestamp"));
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void modifiedObjectsEmitsOnlyEntriesModifiedSinceTheGivenTime() throws Exception {
    run("add", Map.of("entry", Map.of("dn", "ou=changes,dc=example,dc=com", "ou", "changes"), "structuralObjectClass", "organizationalUnit"));
    addPerson("uid=kept,ou=changes,dc=example,dc=com", "kept");
    addPerson("uid=changed,ou=changes,dc=example,dc=com", "changed");
    // Timestamps have one-second precision; the sleep puts since at least a second after the adds,
    // so kept's timestamps fall before it.
    Thread.sleep(1100);
    String since = now();
    // Only changed gets a modifyTimestamp at or after since.
    run("modifySingleValueAttribute", Map.of("dn", "uid=changed,ou=changes,dc=example,dc=com", "attributeName", "sn", "attributeValue", "new"));
    try (Runner runner = new Runner(LDAPConnector.class, basic())) {
      List<Result<?, ?>> results = runner.source("modified-objects",
          Map.of("baseDn", "ou=changes,dc=example,dc=com", "since", since, "attributes", new ArrayList<>(List.of("uid", "sn"))), 1, 10000);
      // entries come oldest first: an unmodified entry, had it passed the filter, would come before
      assertEquals("new", ((Map<String, Object>) results.get(0).getOutput()).get("sn"));
    }
  }

  // ---------------------------------------------------------------- secure providers

  @Test
  @SuppressWarnings("unchecked")
  void startTlsProviderBindsOverTls() throws Exception {
    // The tls provider connects on the plain ldap port and switches to TLS on that connection.
    Properties tls = secure("tls", "ldap://localhost:" + server.getListenPort("ldap"));
    Map<String, Object> entry = (Map<String, Object>) Runner.run(LDAPConnector.class, tls, "bind",
                                                                  Map.of("authDn", ALICE, "authPassword", "alicepw"));
    assertEquals(ALICE, entry.get("dn"));
  }

  @Test
  void sslProviderConnectsOverLdaps() throws Exception {
    // The ssl provider connects to the separate ldaps listener.
    Properties ssl = secure("ssl", "ldaps://localhost:" + server.getListenPort("ldaps"));
    assertEquals(true, Runner.run(LDAPConnector.class, ssl, "exists", Map.of("dn", ALICE)));
  }

  // ---------------------------------------------------------------- errors and rules

  @Test
  void directoryFailuresGiveTheirErrorTypes() {
    // A failed bind as another user is reported as CONNECTIVITY, while a wrong password in the
    // configuration fails the connection itself.
    assertEquals(LDAPErrorType.CONNECTIVITY, errorType("bind", Map.of("authDn", ALICE, "authPassword", "wrong")));
    assertEquals(LDAPErrorType.NAME_NOT_FOUND, errorType("lookup", Map.of("dn", "uid=nobody," + PEOPLE)));
    // The filter is missing its closing parenthesis, which maps to UNKNOWN.
    assertEquals(LDAPErrorType.UNKNOWN, errorType("search", Map.of("baseDn", PEOPLE, "filter", "(uid=alice")));
    // alice already exists in the seeded data.
    assertEquals(LDAPErrorType.NAME_ALREADY_BOUND,
                 errorType("add", Map.of("entry", Map.of("dn", ALICE, "uid", "alice", "cn", "a", "sn", "a"))));
  }

  @Test
  void wrongPasswordOfTheConfigurationFailsTheConnection() {
    Properties props = basic();
    props.setProperty("authPassword", "wrong");
    assertThrows(ConnectionException.class, () -> Runner.run(LDAPConnector.class, props, "exists", Map.of("dn", ALICE)));
  }

  @Test
  void refusedEntryIsRaisedEvenWhenInvalidAttributesAreIgnored() throws Exception {
    String dn = "uid=strict," + PEOPLE;
    addPerson(dn, "strict");
    // manager takes a DN: the server refuses the entry that would result
    Map<String, Object> refused = Map.of("dn", dn, "attributeName", "manager", "attributeValue", "not a dn");
    assertEquals(LDAPErrorType.INVALID_ENTRY, errorType("addSingleValueAttribute", refused));
    // the flag ignores INVALID_ATTRIBUTE errors only
    Map<String, Object> ignored = new HashMap<>(refused);
    ignored.put("ignoreInvalidAttribute", true);
    assertEquals(LDAPErrorType.INVALID_ENTRY, errorType("addSingleValueAttribute", ignored));
    // Neither attempt stored the refused value.
    assertFalse(lookup(dn).containsKey("manager"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void attributeShapeFollowsSchemaAndConfiguration() throws Exception {
    Properties schema = basic();
    schema.setProperty("schemaEnabled", "true");
    // With the schema enabled, uid comes back as a list even though it has a single value.
    Map<String, Object> typed = (Map<String, Object>) Runner.run(LDAPConnector.class, schema, "lookup", Map.of("dn", ALICE));
    assertEquals(List.of("alice"), typed.get("uid"));
    Properties objects = basic();
    objects.setProperty("showAttributesAsObjects", "true");
    Map<String, Object> entry = (Map<String, Object>) Runner.run(LDAPConnector.class, objects, "lookup", Map.of("dn", ALICE));
    // With showAttributesAsObjects, values are wrapped in attribute objects; a single value is
    // read with getValue().
    assertEquals("Alice Smith", ((LDAPSingleValueEntryAttribute) entry.get("cn")).getValue());
  }
}
