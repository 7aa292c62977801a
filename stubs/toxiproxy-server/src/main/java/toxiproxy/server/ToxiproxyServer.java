/*
 * Serves the Toxiproxy REST calls for creating, reading and enabling proxies over the JDK HTTP
 * server, keeping proxies in a concurrent map, and relays TCP for each enabled proxy on daemon
 * threads.
 */
package toxiproxy.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Toxiproxy server: answers the REST calls of its Java client (GET /proxies/{name}, POST /proxies,
 * POST /proxies/{name} with "enabled") and relays TCP from each enabled proxy's listen port to its upstream.
 * Everything listens on 127.0.0.1, whatever host the client names.
 */
public final class ToxiproxyServer implements Closeable {

  private static final Gson GSON = new Gson();

  private final HttpServer http;
  private final Map<String, Proxy> proxies = new ConcurrentHashMap<>();

  public ToxiproxyServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/proxies", this::handle);
    http.start();
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  @Override
  public void close() {
    http.stop(0);
    proxies.values().forEach(Proxy::stop);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      // Unlike the Toxiproxy server, GET /proxies gives 404 instead of listing every proxy, DELETE
      // of an existing proxy gives 405 instead of removing it, and toxic paths such as
      // /proxies/{name}/toxics give 404.
      String name = exchange.getRequestURI().getPath().replaceFirst("^/proxies/?", "");
      String method = exchange.getRequestMethod();
      JsonObject body = "POST".equals(method)
          ? GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class)
          : null;
      Proxy proxy = proxies.get(name);
      if (name.isEmpty() && "POST".equals(method)) {
        String newName = body.get("name").getAsString();
        if (proxies.containsKey(newName)) {
          send(exchange, 409, error("proxy already exists"));
          return;
        }
        Proxy created = new Proxy(newName, body.get("listen").getAsString(), body.get("upstream").getAsString());
        created.setEnabled(!body.has("enabled") || body.get("enabled").getAsBoolean());
        proxies.put(newName, created);
        send(exchange, 201, created.toJson());
      } else if (proxy == null) {
        send(exchange, 404, error("proxy not found"));
      } else if ("GET".equals(method)) {
        send(exchange, 200, proxy.toJson());
      } else if ("POST".equals(method) && body.has("enabled")) {
        proxy.setEnabled(body.get("enabled").getAsBoolean());
        send(exchange, 200, proxy.toJson());
      } else {
        send(exchange, 405, error("unsupported request"));
      }
    } catch (IOException | RuntimeException e) {
      send(exchange, 500, error(String.valueOf(e.getMessage())));
    }
  }

  private static JsonObject error(String message) {
    JsonObject error = new JsonObject();
    error.addProperty("error", message);
    return error;
  }

  private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
    byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** One proxy: while enabled, accepts on its listen port and pipes each connection to and from the upstream. */
  private static final class Proxy {

    private final String name;
    private final String listen;
    private final String upstream;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private ServerSocket server;

    Proxy(String name, String listen, String upstream) {
      this.name = name;
      this.listen = listen;
      this.upstream = upstream;
    }

    synchronized void setEnabled(boolean enabled) throws IOException {
      if (enabled && server == null) {
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Binds the loopback address whatever host listen names, where Toxiproxy binds the host
        // given.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port(listen)));
        open.add(server);
        ServerSocket accepting = server;
        start(() -> accept(accepting));
      } else if (!enabled) {
        stop();
      }
    }

    synchronized void stop() {
      server = null;
      open.forEach(ToxiproxyServer::closeQuietly);
      open.clear();
    }

    private void accept(ServerSocket accepting) {
      while (!accepting.isClosed()) {
        Socket client;
        try {
          client = accepting.accept();
        } catch (IOException e) {
          continue; // closed by disable
        }
        open.add(client);
        try {
          Socket target = new Socket(host(upstream), port(upstream));
          open.add(target);
          start(() -> pipe(client, target));
          start(() -> pipe(target, client));
        } catch (IOException e) {
          closeQuietly(client); // the upstream refused: so is the client
          open.remove(client);
        }
      }
    }

    private void pipe(Socket from, Socket to) {
      try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
        in.transferTo(out);
      } catch (IOException e) {
        // either side went away
      } finally {
        closeQuietly(from);
        closeQuietly(to);
        open.remove(from);
        open.remove(to);
      }
    }

    JsonObject toJson() {
      JsonObject json = new JsonObject();
      json.addProperty("name", name);
      json.addProperty("listen", listen);
      json.addProperty("upstream", upstream);
      json.addProperty("enabled", server != null);
      // Always an empty list, as toxics are never added here.
      json.add("toxics", new com.google.gson.JsonArray());
      return json;
    }

    private static String host(String address) {
      return address.substring(0, address.lastIndexOf(':'));
    }

    private static int port(String address) {
      return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    private static void start(Runnable task) {
      Thread thread = new Thread(task, "toxiproxy-relay");
      thread.setDaemon(true);
      thread.start();
    }
  }

  private static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** Runs the server on the given port (8474 by default) until the process ends. */
  public static void main(String[] args) throws Exception {
    ToxiproxyServer server = new ToxiproxyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8474);
    System.out.println("toxiproxy stand-in on 127.0.0.1:" + server.getPort());
    Thread.currentThread().join();
  }
}
