/*
 * Runs the bookstore as a real HTTP service. The constructor seeds two authors and four books,
 * starts one listener flow per method and path on a Runner, and only then opens the HTTP server,
 * so every request finds its flows already in place. Each request goes from listen into the route
 * operation, which calls back into the matching flow lambda. The lambdas read and change the
 * shared authors and books maps, and the "/Authors/Books" flow records the options it receives.
 * close stops the server before the runner.
 */
package org.mule.extension.example;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import host.Runner;
import org.mule.extension.api.error.ODataServerError;
import org.mule.extension.api.routing.ListenerRequestAttributes;
import org.mule.extension.api.routing.RouteOutputAttributes;
import org.mule.extension.api.serialization.EntityCollectionSuccessResponse;
import org.mule.extension.api.serialization.EntitySuccessResponse;
import org.mule.extension.api.serialization.SerializationParameters;
import org.mule.extension.internal.ODataExtension;
import org.mule.extension.internal.exception.ODataModuleException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Does the host's part for the OData router: an HTTP listener on 127.0.0.1 whose path "/odata/*" hands each request to
 * the route operation, and the app's flows, answering from a small in-memory bookstore (bookstore.xml): Books can be
 * listed (two a page, with $top, $skip and $count), read, created, updated and deleted; Authors are listed and read,
 * and their Books are expanded generically through the flow of "/Authors/Books".
 */
public class ODataExample implements AutoCloseable {

  /**
   * Also handed to SerializationParameters with each page, alongside the total count.
   */
  static final int PAGE_SIZE = 2;
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * TreeMap keeps Ids ascending, so values() lists entities in Id order and pages stay stable
   * between requests.
   */
  public final Map<Integer, Map<String, Object>> authors = new TreeMap<>();
  public final Map<Integer, Map<String, Object>> books = new TreeMap<>();
  /** The system query options that each call of the flow of "/Authors/Books" was given. */
  public final List<Map<String, String>> authorBooksOptions = new java.util.concurrent.CopyOnWriteArrayList<>();
  private final Runner runner;
  private final HttpServer server;

  public ODataExample(Properties config, int port) throws Exception {
    authors.put(1, author(1, "Frank Herbert", "Tacoma"));
    authors.put(2, author(2, "Ursula K. Le Guin", "Berkeley"));
    books.put(1, book(1, "Dune", 1965, 9.99, "Novel", 1));
    books.put(2, book(2, "Children of Dune", 1976, 8.5, "Novel", 1));
    books.put(3, book(3, "The Left Hand of Darkness", 1969, 7.25, "Novel", 2));
    books.put(4, book(4, "The Language of the Night", 1979, 12.0, "Essay", 2));

    // The Runner loads the extension with the given config. Flows started on it below are what
    // route calls back into.
    runner = new Runner(ODataExtension.class, config);
    // The values are copied into a list because page() slices it with subList.
    runner.startFlow("RequestEntityCollectionListener", Map.of("method", "GET", "path", "/Books"),
                     message -> page(new ArrayList<>(books.values()), options(message)));
    // a book is read without $expand: its listener says so
    runner.startFlow("RequestEntityListener", Map.of("method", "GET", "path", "/Books", "expandSupported", "false"),
                     message -> entity(books.getOrDefault(id(message), Map.of())));
    // The maximum-plus-one Id and the put happen under one lock on books. Ids 1 to 4 give 5, and
    // an empty map gives 0 + 1 = 1.
    runner.startFlow("RequestEntityListener", Map.of("method", "POST", "path", "/Books"), message -> {
      Map<String, Object> book = new LinkedHashMap<>(body(message));
      synchronized (books) {
        book.put("Id", books.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1);
        books.put((Integer) book.get("Id"), book);
      }
      return entity(book);
    });
    // An unknown Id answers an empty map. Otherwise the body is merged into the stored book, and
    // Id is set again from the key afterwards, so a body cannot change it.
    runner.startFlow("RequestEntityListener", Map.of("method", "PATCH", "path", "/Books"), message -> {
      Map<String, Object> book = books.get(id(message));
      if (book == null) {
        return entity(Map.of());
      }
      book.putAll(body(message));
      book.put("Id", id(message));
      return entity(book);
    });
    // Answers an empty string as the entity, whether or not the Id existed.
    runner.startFlow("RequestEntityListener", Map.of("method", "DELETE", "path", "/Books"), message -> {
      books.remove(id(message));
      return entity("");
    });
    // Authors list and read with Books expandable, so the route expands them through the
    // "/Authors/Books" flow.
    runner.startFlow("RequestEntityCollectionListener", Map.of("method", "GET", "path", "/Authors",
                                                                "expandableProperties", List.of("Books")),
                     message -> page(new ArrayList<>(authors.values()), options(message)));
    runner.startFlow("RequestEntityListener", Map.of("method", "GET", "path", "/Authors",
                                                      "expandableProperties", List.of("Books")),
                     message -> entity(authors.getOrDefault(id(message), Map.of())));
    // the books of one author, for $expand=Books: the key in the attributes is the author's
    runner.startFlow("RequestEntityCollectionListener", Map.of("method", "GET", "path", "/Authors/Books"), message -> {
      // The options are recorded before paging. The $filter option is only recorded here, never
      // applied; only the author key and the paging options select the books.
      authorBooksOptions.add(options(message));
      // id(message) is the author's key here, and both sides are Integers, so equals compares
      // values.
      return page(books.values().stream().filter(b -> b.get("AuthorId").equals(id(message)))
          .collect(Collectors.toList()), options(message));
    });

    // A port of 0 binds a free port, which port() reports. A backlog of 0 leaves the queue length
    // to the system.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // The "/odata" context receives every path beneath it.
    server.createContext("/odata", this::listen);
    server.start();
  }

  private static Map<String, Object> author(int id, String name, String city) {
    Map<String, Object> author = new LinkedHashMap<>();
    author.put("Id", id);
    author.put("Name", name);
    // Address is a nested map, served as a complex property with City and Country.
    author.put("Address", Map.of("City", city, "Country", "US"));
    return author;
  }

  /**
   * A LinkedHashMap keeps the property order and stays mutable, which PATCH needs for putAll and
   * put.
   */
  private static Map<String, Object> book(int id, String title, int year, double price, String genre, int authorId) {
    Map<String, Object> book = new LinkedHashMap<>();
    book.put("Id", id);
    book.put("Title", title);
    book.put("Year", year);
    book.put("Price", price);
    book.put("Genre", genre);
    book.put("AuthorId", authorId);
    return book;
  }

  private static ListenerRequestAttributes attributes(Result<?, ?> message) {
    return (ListenerRequestAttributes) message.getAttributes().get();
  }

  /**
   * Reads the "Id" key from the route's attributes and parses it. A missing key makes
   * Integer.valueOf throw NumberFormatException.
   */
  private static Integer id(Result<?, ?> message) {
    return Integer.valueOf(attributes(message).getOdataRequestAttributes().getEntityTypeKeys().get("Id"));
  }

  /**
   * Option names arrive without their "$", as in "skiptoken" and "top".
   */
  private static Map<String, String> options(Result<?, ?> message) {
    return attributes(message).getOdataRequestAttributes().getSystemQueryOptions();
  }

  /**
   * An unreadable body becomes an IllegalArgumentException. Its message reaches the client through
   * the 500 answer in listen.
   */
  private static Map<String, Object> body(Result<?, ?> message) {
    try {
      return JSON.readValue((InputStream) message.getOutput(), Map.class);
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("The body is not JSON: " + e.getMessage(), e);
    }
  }

  private static EntitySuccessResponse entity(Object entity) {
    // the app's value, as the host hands it on: the source writes it as JSON
    return new EntitySuccessResponse((TypedValue) TypedValue.of(entity), new MultiMap<>());
  }

  /** One page of at most PAGE_SIZE entities from the $skiptoken (or $skip) offset, up to $top, with the total count. */
  private static EntityCollectionSuccessResponse page(List<Map<String, Object>> all, Map<String, String> options) {
    // skiptoken wins over skip, and the offset defaults to 0.
    int offset = Integer.parseInt(options.getOrDefault("skiptoken", options.getOrDefault("skip", "0")));
    // top can only shrink a page: top=1 gives 1, and no top gives 2.
    int limit = Math.min(PAGE_SIZE, Integer.parseInt(options.getOrDefault("top", String.valueOf(PAGE_SIZE))));
    // Both ends are clamped to the list size, so an offset past the end gives an empty page, as in
    // subList(4, 4) for four books.
    List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
    // all.size() is the total before paging, which the route reports for $count.
    return new EntityCollectionSuccessResponse((TypedValue) TypedValue.of(Map.of("value", page)), new MultiMap<>(),
                                               new SerializationParameters(all.size(), PAGE_SIZE));
  }

  /** The listener: each request goes to the route; its answer (or the OData error it raised) is the HTTP response. */
  private void listen(HttpExchange exchange) throws java.io.IOException {
    // Cutting the context prefix turns "/odata/Books(1)" into "/Books(1)". The raw path keeps any
    // percent-encoding.
    String path = exchange.getRequestURI().getRawPath().substring("/odata".length());
    String query = exchange.getRequestURI().getRawQuery();
    MultiMap<String, String> headers = new MultiMap<>();
    // Every value of a repeated header is added, not just the first.
    exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.put(name, value)));
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("content", exchange.getRequestBody());
    parameters.put("method", exchange.getRequestMethod());
    parameters.put("maskedRequestPath", path);
    parameters.put("scheme", "HTTP");
    parameters.put("host", exchange.getRequestHeaders().getFirst("Host"));
    parameters.put("listenerPath", "/odata/*");
    parameters.put("httpHeaders", headers);
    // The raw URI includes the query only when there is one, so no bare "?" is added.
    parameters.put("rawRequestUri", exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
    byte[] answer;
    int status;
    try {
      Result<InputStream, RouteOutputAttributes> result =
          (Result<InputStream, RouteOutputAttributes>) runner.call("route", parameters);
      // The status code and headers come from the route's attributes.
      status = result.getAttributes().get().getStatusCode();
      result.getAttributes().get().getHeaders().forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
      // A null output becomes an empty body.
      answer = result.getOutput() == null ? new byte[0] : result.getOutput().readAllBytes();
    } catch (Exception e) {
      // the app's error handler: an OData error answers with its status, anything else with 500
      Object payload = e instanceof ODataModuleException
          ? ((ODataModuleException) e).getErrorMessage().getPayload().getValue() : null;
      // Any other failure is described as text and answered with 500.
      ODataServerError error = payload instanceof ODataServerError ? (ODataServerError) payload
          : new ODataServerError(500, Runner.describe(ODataExtension.class, e), null, null);
      status = error.getStatusCode();
      Map<String, Object> body = new LinkedHashMap<>();
      // A null code is written as an empty string, so the "code" field is always present.
      body.put("code", error.getCode() == null ? "" : error.getCode());
      body.put("message", error.getMessage());
      answer = JSON.writeValueAsBytes(Map.of("error", body));
      exchange.getResponseHeaders().set("Content-Type", "application/json");
    }
    // For 204 the length -1 tells HttpServer that no body follows.
    exchange.sendResponseHeaders(status, status == 204 ? -1 : answer.length);
    // Closing the response stream completes the exchange.
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  public int port() {
    // Reports the bound port, which is the free one chosen when the constructor was given 0.
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    // stop(0) does not wait for exchanges in progress. The server stops before the runner, so no
    // new request reaches closed flows.
    server.stop(0);
    runner.close();
  }

  public static void main(String[] args) throws Exception {
    Properties config = new Properties();
    config.setProperty("apiDefinition", "bookstore.xml");
    // The port defaults to 8081 unless one is given as the first argument.
    ODataExample example = new ODataExample(config, args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    System.out.println("OData router listening on http://127.0.0.1:" + example.port() + "/odata/");
  }
}
