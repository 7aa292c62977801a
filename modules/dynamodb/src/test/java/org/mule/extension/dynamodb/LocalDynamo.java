/*
 * Holds the connection properties shared by the DynamoDB tests and the helpers that run connector
 * operations with them. A static initializer runs once, when the class is first used: it starts
 * the streams server, writes a region file pointing at that server's port and loads the example
 * properties. If any step fails, the class cannot be used for the rest of the JVM. run returns a
 * single operation's output, pages returns the whole list of results from paged operations, and
 * createTable and key build the requests the tests reuse.
 */
package org.mule.extension.dynamodb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import host.Runner;
import local.dynamodb.StreamsServer;
import org.mule.extension.dynamodb.internal.extension.DynamoDBConnector;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * The tests' DynamoDB: dynalite on 127.0.0.1:4567 (started by .ci/run) behind the Streams stand-in, started once
 * per test JVM on a free port, with example.properties' region override file pointed at that port.
 */
final class LocalDynamo {

  private static final Properties CONFIG = new Properties();

  static {
    try {
      // Port 0 picks a free port, and the URL names the local DynamoDB that the server sits in
      // front of.
      StreamsServer server = StreamsServer.start(0, "http://127.0.0.1:4567");
      Path regions = Files.createTempFile("local-regions", ".xml");
      // The endpoint port in the region file is replaced by the server's actual port, so region
      // lookups resolve to this server.
      Files.writeString(regions, Files.readString(Paths.get("local-regions.xml"))
          .replace("127.0.0.1:8001", "127.0.0.1:" + server.port()));
      regions.toFile().deleteOnExit();
      CONFIG.putAll(Runner.load(Paths.get("example.properties")));
      // This entry names the rewritten region file, and it is set after the load so it wins over
      // any value from the example properties.
      CONFIG.setProperty("system.com.amazonaws.regions.RegionUtils.fileOverride", regions.toString());
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private LocalDynamo() {}

  static Properties config() {
    return CONFIG;
  }

  static Properties streams() {
    // A copy, so changing config and connection here leaves the shared CONFIG untouched for run.
    Properties streams = new Properties();
    streams.putAll(CONFIG);
    streams.setProperty("config", "streams-config");
    streams.setProperty("connection", "streams");
    return streams;
  }

  @SuppressWarnings("unchecked")
  static <T> T run(String operation, Map<String, ?> parameters) throws Exception {
    return (T) ((Result<?, ?>) Runner.run(DynamoDBConnector.class, CONFIG, operation, parameters)).getOutput();
  }

  @SuppressWarnings("unchecked")
  static <T> List<Result<T, ?>> pages(Properties properties, String operation, Map<String, ?> parameters)
      throws Exception {
    return (List<Result<T, ?>>) Runner.run(DynamoDBConnector.class, properties, operation, parameters);
  }

  /** A new table keyed by artist (hash) and song (range). */
  static String createTable(String prefix, boolean stream) throws Exception {
    // The nanosecond suffix gives each call a distinct name, so tables made by earlier calls or
    // runs don't collide with new ones.
    String name = prefix + "-" + System.nanoTime();
    run("createTable", Map.of("tableName", name,
                              "attributeDefinitions", "[{\"attributeName\":\"artist\",\"attributeType\":\"STRING\"},"
                                  + "{\"attributeName\":\"song\",\"attributeType\":\"STRING\"}]",
                              "keySchemas", "[{\"attributeName\":\"artist\",\"keyType\":\"HASH\"},"
                                  + "{\"attributeName\":\"song\",\"keyType\":\"RANGE\"}]",
                              "readCapacityUnits", "5", "writeCapacityUnits", "5",
                              "streamViewType", "NEW_AND_OLD_IMAGES", "streamEnabled", String.valueOf(stream)));
    return name;
  }

  static String key(String artist, String song) {
    // Values are inserted without escaping, so artist and song must not contain quotes or
    // backslashes.
    return "{\"artist\":{\"s\":\"" + artist + "\"},\"song\":{\"s\":\"" + song + "\"}}";
  }
}
