/*
 * Checks that the connector applies the daily API-limit profile given as JSON in the
 * dailyApiLimitProfile property. Each call starts the connector through Runner against its own
 * in-process VaultServer and runs getPicklists. The profile with apiLimit 200000 must fail with
 * API_LIMIT_EXCEEDED. The disabling profile must succeed even after the server's remaining daily
 * count is cut to 50.
 */
package org.mule.extension.veevavault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import host.Runner;
import org.junit.jupiter.api.Test;
import org.mule.extension.veevavault.internal.VeevaVaultExtension;
import org.mule.extension.veevavault.internal.error.VeevaVaultError;
import org.mule.runtime.extension.api.exception.ModuleException;
import vault.server.VaultServer;

/** The API-limit profiles of the connection, each given as one of its declared subtypes with its fields. */
class ApiLimitProfileTest {

  /**
   * Loads example.properties and points vaultURL at this server's port, so each call runs a fresh
   * connector with only the profile changed.
   */
  private static Object picklists(VaultServer server, String dailyProfile) throws Exception {
    Properties properties = Runner.load(Path.of("example.properties"));
    properties.setProperty("vaultURL", "http://127.0.0.1:" + server.getPort());
    properties.setProperty("dailyApiLimitProfile", dailyProfile);
    return Runner.run(VeevaVaultExtension.class, properties, "getPicklists", Map.of());
  }

  @Test
  void theDailyProfileNamedIsTheOneApplied() throws Exception {
    try (VaultServer server = new VaultServer(0, "admin@vault.local", "secret")) {
      assertEquals(VeevaVaultError.API_LIMIT_EXCEEDED, assertThrows(ModuleException.class,
          () -> picklists(server, "{\"daily-api-limit-config\": {\"apiLimit\": 200000}}")).getType());
      // Lowering the count before the second call means that call passes only if the disabling
      // profile really skips the limit check.
      server.setDailyLimitRemaining(50);
      picklists(server, "{\"DisableDailyAPIProfile\": {}}");
    }
  }
}
