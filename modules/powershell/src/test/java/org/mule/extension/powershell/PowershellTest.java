package org.mule.extension.powershell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import host.Runner;
import org.junit.jupiter.api.Test;
import org.mule.extension.powershell.internal.error.PowershellErrorType;
import org.mule.extension.powershell.internal.extension.PowershellConnector;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.extension.api.exception.ModuleException;

/** Runs the jobs against sshd on 127.0.0.1:22 with the stand-in pwsh (stubs/powershell/start.sh). */
class PowershellTest {

  private static final String SCRIPT = "Write-Output \"$greeting, $name!\"\n$n = 6\nWrite-Output ($n * 7)\n";

  private static Properties config() throws Exception {
    return Runner.load(Path.of("example.properties"));
  }

  private static String run(Properties config, String operation, Map<String, ?> parameters) throws Exception {
    return ((String) Runner.run(PowershellConnector.class, config, operation, parameters)).strip();
  }

  private static String run(String operation, Map<String, ?> parameters) throws Exception {
    return run(config(), operation, parameters);
  }

  private static ByteArrayInputStream script(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void executeCommandReturnsTheOutputAndIgnoresErrorText() throws Exception {
    assertEquals("before", run("executeCommand", Map.of("command", "Write-Output 'before'; Write-Error 'disk full'")));
  }

  @Test
  void executeCommandWithExceptionHandling() throws Exception {
    assertEquals("42", run("executeCommandExceptionHandlingEnabled", Map.of("command", "6 * 7")));
    // an output longer than the channel's buffer is read while the error stream is
    String longText = "x".repeat(100000);
    assertEquals(longText, assertTimeoutPreemptively(Duration.ofSeconds(30),
        () -> run("executeCommandExceptionHandlingEnabled", Map.of("command", "Write-Output '" + longText + "'"))));
    ModuleException error = assertThrows(ModuleException.class,
        () -> run("executeCommandExceptionHandlingEnabled", Map.of("command", "Write-Error 'disk full'")));
    assertEquals(PowershellErrorType.EXECUTION_EXCEPTION, error.getType());
    assertTrue(error.getMessage().contains("disk full"), error.getMessage());
  }

  @Test
  void executeScriptFilePassesNamedParametersQuoted() throws Exception {
    assertEquals("Hello, O'Brien!\n42", run("executeScriptFile",
        Map.of("fileContent", script(SCRIPT), "parameters", Map.of("name", "O'Brien", "greeting", "Hello"))));
  }

  @Test
  void executeScriptFileWithExceptionHandling() throws Exception {
    assertEquals("Hi, Ann!\n42", run("executeScriptFileWithExceptionHandling",
        Map.of("fileContent", script(SCRIPT), "parameters", Map.of("name", "Ann", "greeting", "Hi"))));
    ModuleException error = assertThrows(ModuleException.class,
        () -> run("executeScriptFileWithExceptionHandling", Map.of("fileContent", script("Get-Nothing"))));
    assertEquals(PowershellErrorType.EXECUTION_EXCEPTION, error.getType());
  }

  @Test
  void aWrongPasswordIsAConnectionError() throws Exception {
    Properties config = config();
    config.setProperty("password", "wrong");
    assertThrows(ConnectionException.class, () -> run(config, "executeCommand", Map.of("command", "Write-Output 1")));
  }

  @Test
  void aHostMissingFromKnownHostsIsRefused() throws Exception {
    String home = System.getProperty("user.home");
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    try {
      assertThrows(ConnectionException.class, () -> run("executeCommand", Map.of("command", "Write-Output 1")));
    } finally {
      System.setProperty("user.home", home);
    }
  }
}
