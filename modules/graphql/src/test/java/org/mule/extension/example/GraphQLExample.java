/*
 * Builds a runnable GraphQL service from the router extension, for the tests and for manual runs.
 * The constructor first registers four flows on a Runner, then starts the HTTP server whose
 * handler turns each request into a call to route, so requests are answered as soon as the
 * constructor returns. close stops the server before it closes the runner. The book and author
 * data are static and only read, while the batch counter belongs to each instance.
 */
package org.mule.extension.example;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import host.Runner;
import org.mule.extension.GraphQLExtension;
import org.mule.extension.api.datafetching.DataFetcherAttributes;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Does the host's part for the GraphQL router: an HTTP listener on 127.0.0.1 that hands each request to the route
 * operation, and the app's flows, answering from a small library: a Data Fetcher for Query.books, Query.book and
 * Query.authors, and a Data Loader that loads authors by id in batches.
 */
public class GraphQLExample implements AutoCloseable {

  /**
   * Insertion order is kept, so the authors flow lists a1 before a2.
   */
  static final Map<String, Map<String, Object>> AUTHORS = new LinkedHashMap<>();
  static final List<Map<String, Object>> BOOKS = List.of(
      Map.of("id", "b1", "title", "Dune", "author", "a1"),
      Map.of("id", "b2", "title", "Children of Dune", "author", "a1"),
      Map.of("id", "b3", "title", "The Left Hand of Darkness", "author", "a2"));

  static {
    AUTHORS.put("a1", Map.of("id", "a1", "name", "Frank Herbert"));
    AUTHORS.put("a2", Map.of("id", "a2", "name", "Ursula K. Le Guin"));
  }

  private final Runner runner;
  private final HttpServer server;
  /** How many batches the author loader was asked for. */
  public int authorBatches;

  public GraphQLExample(Properties config, int port) throws Exception {
    runner = new Runner(GraphQLExtension.class, config);
    runner.startFlow("DataFetcher", Map.of("objectTypeName", "Query", "fieldName", "books"), message -> BOOKS);
    // The id argument is read from the fetcher attributes on the message; an unknown id gives
    // null, which the router returns as a null field.
    runner.startFlow("DataFetcher", Map.of("objectTypeName", "Query", "fieldName", "book"), message -> BOOKS.stream()
        .filter(b -> b.get("id").equals(((DataFetcherAttributes) message.getAttributes().get()).getArguments().get("id")))
        .findFirst().orElse(null));
    // This flow answers with JSON text rather than Java maps, and gives only each author's id.
    runner.startFlow("DataFetcher", Map.of("objectTypeName", "Query", "fieldName", "authors"),
                     message -> "[" + AUTHORS.values().stream().map(a -> "{\"id\":\"" + a.get("id") + "\"}")
                         .collect(Collectors.joining(",")) + "]");
    runner.startFlow("DataLoader", Map.of("objectTypeName", "Author"), message -> {
      authorBatches++;
      Map<Object, Object> byId = new HashMap<>();
      ((java.util.Set<?>) message.getOutput()).forEach(id -> byId.put(id, AUTHORS.get(id)));
      return byId;
    });
    // Backlog 0 takes the system default, and port 0 lets the system choose a port, which port()
    // reports.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/graphql", exchange -> {
      Map<String, String> query = new HashMap<>();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) {
        for (String pair : raw.split("&")) {
          // Splits once, on the first equals sign, so a decoded value keeps any later ones. A name
          // with no value maps to an empty string, and a repeated name keeps its last value.
          String[] kv = pair.split("=", 2);
          query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
      }
      byte[] answer;
      int status = 200;
      try {
        Map<String, Object> parameters = new HashMap<>();
        // The body is read in full for every method; for GET it is empty and the query map carries
        // the request instead.
        parameters.put("payload", exchange.getRequestBody().readAllBytes());
        parameters.put("method", exchange.getRequestMethod());
        parameters.put("queryParams", query);
        Result<InputStream, Void> result = (Result<InputStream, Void>) runner.call("route", parameters);
        answer = result.getOutput().readAllBytes();
      } catch (Exception e) {
        status = 400;
        // Any failure in route or while reading its output becomes a 400 whose body is the
        // extension's description of the exception.
        answer = Runner.describe(GraphQLExtension.class, e).getBytes(StandardCharsets.UTF_8);
      }
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The exact body length is sent, which is why the whole answer is read into memory first.
      exchange.sendResponseHeaders(status, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
    runner.close();
  }

  public static void main(String[] args) throws Exception {
    Properties config = new Properties();
    config.setProperty("api", "library.graphql");
    // Optional arguments: first the port, default 8081, then whether introspection is on, default
    // false.
    config.setProperty("introspectionEnabled", args.length > 1 ? args[1] : "false");
    GraphQLExample example = new GraphQLExample(config, args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    System.out.println("GraphQL router listening on http://127.0.0.1:" + example.port() + "/graphql");
  }
}
