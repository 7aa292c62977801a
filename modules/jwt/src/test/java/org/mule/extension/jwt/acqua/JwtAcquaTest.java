/*
 * Drives the JWT extension through Runner with the properties in example.properties: createJWT
 * signs a client id, secret and expiration time under the claim key, and parseJWT reads them back.
 * The tests check that a token round-trips its claims, that both operations list the same key, and
 * that parsing fails with ERROR_JWT_PARSE for a different secret or an expired token. Each call
 * builds a fresh configuration, so a secret override affects only the call it is passed to.
 */
package org.mule.extension.jwt.acqua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import host.Runner;
import org.junit.jupiter.api.Test;
import org.mule.extension.jwt.acqua.internal.error.HierarchalErrorType;
import org.mule.extension.jwt.acqua.internal.extension.JwtAcquaExtension;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

class JwtAcquaTest {

  private static final String KEY = "Claim ClientID/Secret";

  /**
   * Loads example.properties from the working directory on every call; a non-null secret replaces
   * secretKey, so parsing can use a key other than the one the token was signed with.
   */
  private static Properties config(String secret) throws Exception {
    Properties properties = Runner.load(Path.of("example.properties"));
    if (secret != null) {
      properties.setProperty("secretKey", secret);
    }
    return properties;
  }

  /**
   * The expiration is concatenated into the JSON input as a bare number, and the signed token
   * comes back under "JWT Token" in the output map.
   */
  private static String create(long expiration) throws Exception {
    Result<Map<String, Object>, Void> created = (Result<Map<String, Object>, Void>) Runner.run(
        JwtAcquaExtension.class, config(null), "createJWT", Map.of("operation", KEY, "inputParameters",
            "{\"Client Id\":\"abc\",\"Client Secret\":\"s3cr3t\",\"JWT Expiration Time\":" + expiration + "}"));
    return (String) created.getOutput().get("JWT Token");
  }

  private static Map<String, Object> parse(String token, String secret) throws Exception {
    return ((Result<Map<String, Object>, Void>) Runner.run(JwtAcquaExtension.class, config(secret), "parseJWT",
        Map.of("operation", KEY, "inputParameters", Map.of("JWT Token", token)))).getOutput();
  }

  @Test
  void createsATokenThatParsesBackToItsClaims() throws Exception {
    String token = create(60000);
    // A compact JWT is three dot-separated parts: header, payload and signature.
    assertEquals(3, token.split("\\.").length);
    // The expiration claim comes back as a Long, so the expected map must hold 60000L; an Integer
    // 60000 would make the maps unequal.
    assertEquals(Map.of("Client Id", "abc", "Client Secret", "s3cr3t", "JWT Expiration Time", 60000L),
                 parse(token, null));
    // without an expiration time the token does not expire
    Result<Map<String, Object>, Void> unlimited = (Result<Map<String, Object>, Void>) Runner.run(JwtAcquaExtension.class,
        config(null), "createJWT", Map.of("operation", KEY, "inputParameters", "{\"Client Id\":\"abc\"}"));
    // With no expiration given, the parsed claim reads as 0L.
    assertEquals(0L, parse((String) unlimited.getOutput().get("JWT Token"), null).get("JWT Expiration Time"));
  }

  @Test
  void bothOperationsOfferTheClaimKey() throws Exception {
    try (Runner runner = new Runner(JwtAcquaExtension.class, config(null))) {
      for (String operation : new String[] {"createJWT", "parseJWT"}) {
        // Only the first offered key is compared, for each of the two operations.
        assertEquals(KEY, runner.keys(operation).stream().map(MetadataKey::getId).findFirst().orElse(null));
      }
    }
  }

  @Test
  void aWrongSecretOrAnExpiredTokenIsAParseError() throws Exception {
    String token = create(60000);
    ModuleException wrong = assertThrows(ModuleException.class,
        () -> parse(token, "b3RoZXIta2V5LW90aGVyLWtleS1vdGhlci1rZXktb3RoZXIta2V5"));
    assertEquals(HierarchalErrorType.ERROR_JWT_PARSE, wrong.getType());
    // An expiration of 1, followed by a sleep of 1100 ms, leaves the token past its expiry when it
    // is parsed.
    String expiring = create(1);
    Thread.sleep(1100);
    ModuleException expired = assertThrows(ModuleException.class, () -> parse(expiring, null));
    assertEquals(HierarchalErrorType.ERROR_JWT_PARSE, expired.getType());
  }
}
