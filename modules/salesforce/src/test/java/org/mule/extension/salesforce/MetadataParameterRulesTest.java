/*
 * Checks two parameter rules of the Runner through Metadata operations and a streaming source,
 * against one SalesforceServer shared by both tests. The first test passes a deploy request as
 * JSON text whose stream field names a zip file with an @ prefix and leaves rollbackOnError out.
 * It then expects the failed deploy to leave Greeting absent. The second test expects a missing
 * required parameter to be refused with an IllegalArgumentException naming it. It also expects the
 * replay listener to start without any autoReplay value.
 */
package org.mule.extension.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.extension.salesforce.internal.extension.SalesforceExtension;
import org.mule.runtime.extension.api.exception.ModuleException;
import host.Runner;
import sfserver.SalesforceServer;

/**
 * The runner's parameter rules as the Metadata jobs show them: JSON objects take their defaults; required is required,
 * but a boolean without @Optional is false.
 */
class MetadataParameterRulesTest {

  private static SalesforceServer server;
  private static Runner runner;

  @BeforeAll
  static void start() throws Exception {
    server = SalesforceServer.start(0);
    Properties properties = Runner.load(Path.of("example.properties"));
    properties.setProperty("url", server.baseUrl() + "/services/Soap/u/48.0");
    runner = new Runner(SalesforceExtension.class, properties);
  }

  @AfterAll
  static void stop() {
    runner.close();
    server.close();
  }

  @Test
  void aDeployRequestGivenAsJsonRollsBackByDefault(@TempDir Path dir) throws Exception {
    // The zip holds Greeting's class and meta file but a manifest that also lists Absent, so the
    // deploy must fail.
    Path zip = dir.resolve("deploy.zip");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      for (String name : List.of("classes/Greeting.cls", "classes/Greeting.cls-meta.xml")) {
        out.putNextEntry(new ZipEntry(name));
        out.write(Files.readAllBytes(Path.of("examples/deploy", name)));
      }
      out.putNextEntry(new ZipEntry("package.xml"));
      out.write(("<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\"><types><members>Greeting</members>"
          + "<members>Absent</members><name>ApexClass</name></types><version>48.0</version></Package>")
          .getBytes(StandardCharsets.UTF_8));
    }
    // runner.call is used here without detach, since only the thrown exception matters.
    assertThrows(ModuleException.class,
                 () -> runner.call("deployMetadata", Map.of("deployMetadataRequest", "{\"stream\":\"@" + zip + "\"}")));
    // Greeting was in the zip, yet readMetadata finds nothing, so the whole deploy was rolled back
    // even though the JSON never set rollbackOnError.
    assertEquals(List.of(), runner.detach(runner.call("readMetadata", Map.of("type", "ApexClass",
                                                                             "fullNames", List.of("Greeting")))));
  }

  @Test
  void aMissingRequiredParameterIsRefused() throws Exception {
    assertEquals("Required parameter 'fullNames' is not given", assertThrows(IllegalArgumentException.class,
        () -> runner.call("readMetadata", Map.of("type", "ApexClass"))).getMessage());
    // a boolean without @Optional is not required: the replay listener starts without autoReplay
    assertEquals(List.of(), runner.source("replay-channel-listener",
                                          Map.of("streamingChannel", "/event/Order__e", "replayOption", "ALL"), 1, 500));
  }
}
