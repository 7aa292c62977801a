/*
 * Checks the connector's metadata answers against a local Dynamics server started once for the
 * class: the keys and output type of the on-new-object source, and the output type resolved from a
 * dsql query. Each test builds its own Runner from props(), which points both the resource and the
 * token endpoint at that server, so the server must be up before any test runs, and it is closed
 * after all of them.
 */
package org.mule.extension.microsoftdynamics365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.microsoftdynamics365.internal.extension.Dynamics365Connector;
import org.mule.runtime.api.metadata.MetadataKey;

import dynamics.server.DynamicsServer;
import host.Runner;

/** DataSense of a source (keys of its key parameter, its output type) and of a DataSense query's output. */
class SourceAndQueryDataSenseTest {

  private static DynamicsServer server;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the server pick a free port, which url() then carries; props() reads it on each
    // call rather than at class load.
    server = DynamicsServer.start(0);
  }

  @AfterAll
  static void stopServer() {
    server.close();
  }

  @Test
  void aSourceHasTheKeysOfItsKeyParameterAndItsOutputType() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      // Keys are compared by id and only for membership, so other entity sets on the server don't
      // affect the result.
      assertTrue(runner.keys("on-new-object").stream().map(MetadataKey::getId).collect(Collectors.toSet())
          .contains("accounts"));
      // The parameter takes the singular entity name while the listed key id is the plural set
      // name; toString must list the fields in exactly this order.
      assertEquals("{accountid, createdon, modifiedon, name, telephone1, revenue, numberofemployees}",
                   runner.types("on-new-object", Map.of("entityType", "account")).get("output").toString());
    }
  }

  @Test
  void aDataSenseQueryHasTheTypeOfItsEntity() throws Exception {
    try (Runner runner = new Runner(Dynamics365Connector.class, props())) {
      // Only the prefix is checked: the output starts with the entity's id field even though the
      // query selects a different column.
      assertTrue(runner.types("retrieveMultipleByQuery", Map.of("query", "dsql:SELECT fullname FROM contacts"))
          .get("output").toString().startsWith("{contactid,"));
    }
  }

  private static Properties props() {
    Properties props = new Properties();
    props.setProperty("connection", "oauth-user-pass");
    props.setProperty("resource", server.url());
    props.setProperty("username", DynamicsServer.USERNAME);
    props.setProperty("password", DynamicsServer.PASSWORD);
    props.setProperty("clientId", DynamicsServer.CLIENT_ID);
    // The token endpoint sits on the same server, so the OAuth password grant is also answered
    // locally.
    props.setProperty("tokenRequestEndpoint", server.url() + "/oauth2/token");
    return props;
  }
}
