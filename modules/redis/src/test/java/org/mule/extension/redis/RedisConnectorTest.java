/*
 * Exercises the Redis connector end to end through the test runner, against live Redis servers.
 * Each test builds a runner from a properties file, optionally with overridden entries, and drives
 * connector operations by name with alternating parameter name and value arguments, usually given
 * as strings. Most tests work on one per-instance random key and delete it at the end, so runs do
 * not disturb each other on the shared servers. Other tests check the error types and connection
 * failures the connector reports, and the subscribe source fed by a concurrent publisher.
 */
package org.mule.extension.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.mule.extension.redis.api.SubscribeChannelAttributes;
import org.mule.extension.redis.internal.error.RedisErrorType;
import org.mule.extension.redis.internal.error.exceptions.InvalidAuthConfigException;
import org.mule.extension.redis.internal.error.exceptions.InvalidDatabaseIndexException;
import org.mule.extension.redis.internal.error.exceptions.InvalidMasterNameException;
import org.mule.extension.redis.internal.extension.RedisConnector;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

import host.Runner;

/** Needs the servers of modules/redis/servers.sh. */
class RedisConnectorTest {

  /**
   * JUnit creates a new instance for each test method by default, so every test gets its own
   * random key.
   */
  private final String key = "test:" + UUID.randomUUID();

  /**
   * Loads the file and then applies the overrides, read as alternating name and value. For
   * example, config("example.properties", "entryTTL", "30") keeps every loaded entry but sets
   * entryTTL to 30.
   */
  private static Properties config(String file, String... overrides) throws Exception {
    Properties properties = Runner.load(Path.of(file));
    for (int i = 0; i < overrides.length; i += 2) {
      properties.setProperty(overrides[i], overrides[i + 1]);
    }
    return properties;
  }

  /**
   * Pairs are alternating name and value, and each name must be a String. A repeated name keeps
   * its last value.
   */
  private static Map<String, Object> params(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  private static Object call(Runner runner, String operation, Object... pairs) throws Exception {
    return runner.call(operation, params(pairs));
  }

  private static Runner runner() throws Exception {
    return new Runner(RedisConnector.class, config("example.properties"));
  }

  /**
   * The increments start on a deleted key, so the count starts from zero: 0 + 5 = 5, then the
   * default step gives 6. Decrementing by 2 gives 4, and the default step gives 3.
   */
  @Test
  void keys() throws Exception {
    try (Runner r = runner()) {
      // The 100-second expiry leaves slack for the following TTL check, which only asks for more
      // than 90.
      assertEquals("OK", call(r, "set", "key", key, "value", "v1", "expire", "100"));
      assertEquals("v1", call(r, "get", "key", key));
      assertTrue((long) call(r, "getTtl", "key", key) > 90);
      assertEquals(true, call(r, "exists", "key", key));
      assertEquals(1L, call(r, "del", "key", key));
      assertEquals(false, call(r, "exists", "key", key));
      assertEquals(5L, call(r, "increment", "key", key, "step", "5"));
      assertEquals(6L, call(r, "increment", "key", key));
      assertEquals(4L, call(r, "decrement", "key", key, "step", "2"));
      assertEquals(3L, call(r, "decrement", "key", key));
      call(r, "del", "key", key);
    }
  }

  /**
   * The field n does not exist yet, so incrementing it by 3 yields 3. The map returned by
   * getAllFromHash holds that count as the string "3".
   */
  @Test
  void hashes() throws Exception {
    try (Runner r = runner()) {
      assertEquals("a", call(r, "setInHash", "key", key, "field", "f", "value", "a"));
      assertEquals("a", call(r, "getFromHash", "key", key, "field", "f"));
      assertEquals(3L, call(r, "incrementHash", "key", key, "field", "n", "step", "3"));
      assertEquals(Map.of("f", "a", "n", "3"), call(r, "getAllFromHash", "key", key));
      call(r, "del", "key", key);
    }
  }

  /**
   * Pushing a and b on the right gives [a, b], and pushing z on the left gives [z, a, b]. The push
   * operation answers with the pushed value. The indexes 0 to -1 cover the whole list.
   */
  @Test
  void lists() throws Exception {
    try (Runner r = runner()) {
      call(r, "pushToList", "key", key, "value", "a", "pushLeft", "false");
      call(r, "pushToList", "key", key, "value", "b", "pushLeft", "false");
      assertEquals("z", call(r, "pushToList", "key", key, "value", "z", "pushLeft", "true"));
      assertEquals(List.of("z", "a", "b"), call(r, "rangeFromList", "key", key, "start", "0", "stop", "-1"));
      // Popping left removes z and popping right removes b, leaving [a]. Pushing c then gives [a,
      // c], and trimming to index 1 through 1 keeps only c.
      assertEquals("z", call(r, "popFromList", "key", key, "popLeft", "true"));
      assertEquals("b", call(r, "popFromList", "key", key, "popLeft", "false"));
      call(r, "pushToList", "key", key, "value", "c", "pushLeft", "false");
      assertEquals("OK", call(r, "trimFromList", "key", key, "start", "1", "stop", "1"));
      assertEquals(List.of("c"), call(r, "rangeFromList", "key", key, "start", "0", "stop", "-1"));
      call(r, "del", "key", key);
    }
  }

  /**
   * With a single member, the random pick can only be m. Popping it empties the set, so the second
   * pop answers null, and the test needs no delete.
   */
  @Test
  void sets() throws Exception {
    try (Runner r = runner()) {
      assertEquals("m", call(r, "addToSet", "key", key, "value", "m"));
      assertEquals("m", call(r, "randomMemberFromSet", "key", key));
      assertEquals("m", call(r, "popFromSet", "key", key));
      assertNull(call(r, "popFromSet", "key", key));
    }
  }

  /**
   * The results are copied into lists so the assertions also check order. Descending over indexes
   * 0 to 1 gives the two highest scores, c and b. The score range 1.5 to 3 leaves out a, whose
   * score is 1.
   */
  @Test
  void sortedSets() throws Exception {
    try (Runner r = runner()) {
      call(r, "addToSortedSet", "key", key, "value", "a", "score", "1");
      call(r, "addToSortedSet", "key", key, "value", "b", "score", "2");
      call(r, "addToSortedSet", "key", key, "value", "c", "score", "3");
      assertEquals(List.of("a", "b", "c"), List.copyOf((java.util.Set<?>) call(r, "getRangeByIndex", "key", key, "start", "0", "end", "-1")));
      assertEquals(List.of("c", "b"), List.copyOf((java.util.Set<?>) call(r, "getRangeByIndex", "key", key, "start", "0", "end", "1", "ascendingOrder", "false")));
      assertEquals(List.of("b", "c"), List.copyOf((java.util.Set<?>) call(r, "getRangeByScore", "key", key, "min", "1.5", "max", "3")));
      assertEquals(List.of("c", "b"), List.copyOf((java.util.Set<?>) call(r, "getRangeByScore", "key", key, "min", "1.5", "max", "3", "ascendingOrder", "false")));
      // a had score 1, so incrementing it by 2.5 gives 3.5.
      assertEquals(3.5, call(r, "incrementSortedSet", "key", key, "value", "a", "step", "2.5"));
      call(r, "del", "key", key);
    }
  }

  /**
   * A TTL of -1 means the key exists without an expiry, and -2 means the key is absent.
   */
  @Test
  void expiry() throws Exception {
    try (Runner r = runner()) {
      call(r, "set", "key", key, "value", "v");
      assertEquals(-1L, call(r, "getTtl", "key", key));
      assertEquals(true, call(r, "expire", "key", key, "seconds", "50"));
      assertTrue((long) call(r, "getTtl", "key", key) > 40);
      assertEquals(true, call(r, "persist", "key", key));
      assertEquals(-1L, call(r, "getTtl", "key", key));
      // Unix time in seconds, 1000 seconds ahead, so the remaining TTL must exceed 900.
      long at = System.currentTimeMillis() / 1000 + 1000;
      assertEquals(true, call(r, "expireAt", "key", key, "unixTime", String.valueOf(at)));
      assertTrue((long) call(r, "getTtl", "key", key) > 900);
      call(r, "del", "key", key);
      // Expiring a deleted key answers false and does not create the key.
      assertEquals(false, call(r, "expire", "key", key, "seconds", "50"));
      assertEquals(-2L, call(r, "getTtl", "key", key));
    }
  }

  @Test
  void subscribeReceivesWhatPublishSendsOnMatchingChannels() throws Exception {
    // The pattern prefix + "*" matches prefix + "a" and prefix + "b". It does not match key +
    // "-other", which lacks the dot after the key.
    String prefix = key + ".";
    // The publisher runs on another thread because the source call below blocks until it has
    // collected its messages.
    CompletableFuture<Void> publisher = CompletableFuture.runAsync(() -> {
      try (Runner r = runner()) {
        // publish answers true once a subscriber is listening
        for (int i = 0; i < 100 && !(boolean) call(r, "publish", "channel", prefix + "a", "message", "first"); i++) {
          Thread.sleep(100);
        }
        call(r, "publish", "channel", key + "-other", "message", "ignored");
        call(r, "publish", "channel", prefix + "b", "message", "second");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    List<Result<?, ?>> messages;
    try (Runner r = runner()) {
      // Waits for two messages, with 15000 as the limit passed to the runner.
      messages = r.source("subscribe", Map.of("channels", List.of(prefix + "*")), 2, 15000);
    }
    // join rethrows any failure of the publisher thread, so a failed publish fails the test.
    publisher.join();
    assertEquals(List.of("first", "second"), messages.stream().map(Result::getOutput).toList());
    // The second message's attributes name the concrete channel it arrived on, not the subscribed
    // pattern.
    assertEquals(prefix + "b", ((SubscribeChannelAttributes) messages.get(1).getAttributes().get()).getChannel());
  }

  @Test
  void sentinelProvider() throws Exception {
    try (Runner r = new Runner(RedisConnector.class, config("example-sentinel.properties"))) {
      assertEquals("OK", call(r, "set", "key", key, "value", "via-sentinel", "expire", "60"));
      assertEquals("via-sentinel", call(r, "get", "key", key));
    }
  }

  /**
   * Each of three distinct keys is written and read back through the clustered configuration.
   */
  @Test
  void clusteredProvider() throws Exception {
    try (Runner r = new Runner(RedisConnector.class, config("example-clustered.properties"))) {
      for (String k : List.of(key + "a", key + "b", key + "c")) {
        assertEquals("OK", call(r, "set", "key", k, "value", k, "expire", "60"));
        assertEquals(k, call(r, "get", "key", k));
      }
    }
  }

  @Test
  void setKeepsAnExistingKeyWhenIfNotExistsAndAppliesTheEntryTtl() throws Exception {
    // With entryTTL set to 30, a set without its own expiry gets a TTL in (20, 30]. A second set
    // with ifNotExists answers null and leaves v1 in place.
    try (Runner r = new Runner(RedisConnector.class, config("example.properties", "entryTTL", "30"))) {
      assertEquals("OK", call(r, "set", "key", key, "value", "v1"));
      long ttl = (long) call(r, "getTtl", "key", key);
      assertTrue(ttl > 20 && ttl <= 30, "entry TTL applied: " + ttl);
      assertNull(call(r, "set", "key", key, "value", "v2", "ifNotExists", "true"));
      assertEquals("v1", call(r, "get", "key", key));
      call(r, "del", "key", key);
    }
  }

  /**
   * Each conditional write that changes nothing answers null instead of the value. A pushToList
   * with ifExists on an absent key writes nothing and also does not create the key. Adding a
   * duplicate member with mustSucceed gives null, while the same add without it still answers m.
   */
  @Test
  void conditionalWritesAnswerNullWhenNothingWasWritten() throws Exception {
    try (Runner r = runner()) {
      assertNull(call(r, "pushToList", "key", key, "value", "x", "pushLeft", "true", "ifExists", "true"));
      assertEquals(false, call(r, "exists", "key", key));
      assertEquals("m", call(r, "addToSet", "key", key, "value", "m", "mustSucceed", "true"));
      assertNull(call(r, "addToSet", "key", key, "value", "m", "mustSucceed", "true"));
      assertEquals("m", call(r, "addToSet", "key", key, "value", "m"));
      // A separate key + "h" is used because key now holds a set, and a hash command on it would
      // fail with WRONGTYPE.
      assertEquals("a", call(r, "setInHash", "key", key + "h", "field", "f", "value", "a"));
      assertNull(call(r, "setInHash", "key", key + "h", "field", "f", "value", "b", "ifNotExists", "true"));
      call(r, "del", "key", key);
      call(r, "del", "key", key + "h");
    }
  }

  /**
   * A list push onto a string key surfaces as INVALID_REQUEST_DATA and keeps the server's
   * WRONGTYPE reply in the message.
   */
  @Test
  void aCommandOnAKeyOfAnotherTypeIsInvalidRequestData() throws Exception {
    try (Runner r = runner()) {
      call(r, "set", "key", key, "value", "text");
      ModuleException e = assertThrows(ModuleException.class,
                                       () -> call(r, "pushToList", "key", key, "value", "x", "pushLeft", "true"));
      assertEquals(RedisErrorType.INVALID_REQUEST_DATA, e.getType());
      assertTrue(e.getMessage().contains("WRONGTYPE"));
      call(r, "del", "key", key);
    }
  }

  @Test
  void aReplyThatDoesNotComeInTimeIsUnableToRetrieveResponse() throws Exception {
    // A 300 ms connection timeout against a 1500 ms client pause makes replies arrive too late.
    // The pause is issued over a separate direct Jedis connection to the same server.
    try (Runner r = new Runner(RedisConnector.class, config("example.properties", "connectionTimeout", "300"));
        redis.clients.jedis.Jedis admin = new redis.clients.jedis.Jedis("127.0.0.1", 6379)) {
      // Runs once before the pause, so the connector has already connected successfully when the
      // pause starts.
      call(r, "exists", "key", key);
      admin.clientPause(1500);
      // While the server is paused, exists fails as UNABLE_TO_RETRIEVE_RESPONSE, whereas get fails
      // as CONNECTIVITY.
      ModuleException awaited = assertThrows(ModuleException.class, () -> call(r, "exists", "key", key));
      assertEquals(RedisErrorType.UNABLE_TO_RETRIEVE_RESPONSE, awaited.getType());
      ModuleException plain = assertThrows(ModuleException.class, () -> call(r, "get", "key", key));
      assertEquals(RedisErrorType.CONNECTIVITY, plain.getType());
    }
  }

  @Test
  void aWrongPasswordFailsTheConnection() throws Exception {
    // The server on port 6380 requires a password. A wrong one fails with a ConnectionException
    // whose cause carries the server's WRONGPASS reply. The right one lets get answer null for the
    // absent key.
    Properties wrong = config("example.properties", "port", "6380", "password", "wrong");
    ConnectionException e = assertThrows(ConnectionException.class, () -> Runner.run(RedisConnector.class, wrong, "get",
                                                                                     Map.of("key", key)));
    assertEquals("Connection is no longer valid", e.getMessage());
    assertTrue(e.getCause().getMessage().startsWith("WRONGPASS"));
    Properties right = config("example.properties", "port", "6380", "password", "secret");
    assertNull(Runner.run(RedisConnector.class, right, "get", Map.of("key", key)));
  }

  /**
   * Each setting is checked alone: a master name containing a space and '!', a negative database
   * index, and a sentinel username.
   */
  @Test
  void sentinelSettingsAreCheckedBeforeConnecting() throws Exception {
    assertSentinelRefused(InvalidMasterNameException.class, "masterName", "my master!");
    assertSentinelRefused(InvalidDatabaseIndexException.class, "index", "-1");
    assertSentinelRefused(InvalidAuthConfigException.class, "sentinelUsername", "watcher");
  }

  /**
   * Accepts any thrown exception but requires its cause to be of the expected type. The full
   * exception text becomes the failure message.
   */
  private void assertSentinelRefused(Class<? extends Exception> expected, String name, String value) throws Exception {
    Properties properties = config("example-sentinel.properties", name, value);
    Exception e = assertThrows(Exception.class, () -> Runner.run(RedisConnector.class, properties, "get", Map.of("key", key)));
    assertInstanceOf(expected, e.getCause(), e.toString());
  }
}
