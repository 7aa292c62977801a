/*
 * Tests the connection-test module's proxy operations end to end against a Toxiproxy server run
 * in-process and a loopback echo server, both started once for the whole class. Each test first
 * tells the module where the proxy server listens with defineProxyServerPort, then runs the
 * operation under test. It checks the relay by sending one line through the proxy port and reading
 * the echoed reply. Every operation goes through Runner.run with the same example.properties.
 */
package org.mule.extension.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Map;

import host.Runner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.test.internal.ConnectionTestModule;
import org.mule.runtime.api.connection.ConnectionException;
import toxiproxy.server.ToxiproxyServer;

/** Drives the Toxiproxy stand-in, run in-process, with a line echo server as the real server. */
class ConnectionTestModuleTest {

  private static ToxiproxyServer toxiproxy;
  private static ServerSocket echo;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 here and for the echo socket asks for any free port; the chosen ports are read back
    // with getPort and getLocalPort.
    toxiproxy = new ToxiproxyServer(0);
    echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    // Accept loop with one handler thread per client, so one open connection never blocks the
    // next; once stop closes the socket, accept throws, and the isClosed check ends the loop.
    Thread thread = new Thread(() -> {
      while (!echo.isClosed()) {
        try {
          Socket socket = echo.accept();
          new Thread(() -> {
            try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
              // Answers each line with the prefix "echo " until the client closes its end and
              // readLine returns null; tests compare replies against that prefix.
              for (String line; (line = in.readLine()) != null; ) {
                out.println("echo " + line);
              }
            } catch (IOException e) {
              // client gone
            }
          }).start();
        } catch (IOException e) {
          // closed
        }
      }
    });
    // Daemon so the accept loop cannot keep the JVM running after the tests finish.
    thread.setDaemon(true);
    thread.start();
  }

  @AfterAll
  static void stop() throws IOException {
    toxiproxy.close();
    echo.close();
  }

  private static void run(String operation, Map<String, ?> parameters) throws Exception {
    Runner.run(ConnectionTestModule.class, Runner.load(Path.of("example.properties")), operation, parameters);
  }

  /**
   * Binds a port and releases it at once, giving the caller a port that was free a moment ago and
   * has no listener.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /**
   * Sends one line and waits for one reply line; the disconnect test expects the cut link to
   * surface here as an IOException.
   */
  private static String say(int port, String text) throws IOException {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
         BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
         PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
      out.println(text);
      return in.readLine();
    }
  }

  /**
   * Re-sends the proxy server port on every call because the proxy-server-down test points it at a
   * dead port, and test order is not fixed.
   */
  private static String createProxy(int realPort) throws Exception {
    run("defineProxyServerPort", Map.of("serverPort", String.valueOf(toxiproxy.getPort())));
    String proxyPort = String.valueOf(freePort());
    run("createProxy", Map.of("realPort", String.valueOf(realPort), "realHost", "127.0.0.1", "proxyPort", proxyPort));
    return proxyPort;
  }

  @Test
  void createProxyRelaysToTheRealServer() throws Exception {
    String proxyPort = createProxy(echo.getLocalPort());
    assertEquals("echo hi", say(Integer.parseInt(proxyPort), "hi"));
  }

  @Test
  void disconnectProxyCutsTheLinkAndReconnectProxyRestoresIt() throws Exception {
    int proxyPort = Integer.parseInt(createProxy(echo.getLocalPort()));
    run("disconnectProxy", Map.of("proxyPort", String.valueOf(proxyPort)));
    assertThrows(IOException.class, () -> say(proxyPort, "lost"));
    run("reconnectProxy", Map.of("proxyPort", String.valueOf(proxyPort)));
    assertEquals("echo back", say(proxyPort, "back"));
  }

  @Test
  void aSecondCreateWithTheSamePortKeepsTheFirstUpstream() throws Exception {
    String proxyPort = createProxy(echo.getLocalPort());
    // Reuses the proxy port but points it at a freshly freed port with nothing listening, so an
    // echoed reply proves the first upstream was kept.
    run("createProxy", Map.of("realPort", String.valueOf(freePort()), "realHost", "127.0.0.1", "proxyPort", proxyPort));
    assertEquals("echo still", say(Integer.parseInt(proxyPort), "still"));
  }

  @Test
  void withTheProxyServerDownOperationsGiveTheConnectionError() throws Exception {
    // A port with no listener, so every operation below has no proxy server to reach.
    run("defineProxyServerPort", Map.of("serverPort", String.valueOf(freePort())));
    for (String operation : new String[] {"createProxy", "disconnectProxy", "reconnectProxy"}) {
      // One parameter map serves all three operations, since each fails on connecting before its
      // parameters matter.
      ConnectionException error = assertThrows(ConnectionException.class, () -> run(operation,
          Map.of("realPort", "1", "realHost", "127.0.0.1", "proxyPort", "2")));
      assertEquals("Could not connect to ToxiProxy Server", error.getMessage());
    }
  }
}
