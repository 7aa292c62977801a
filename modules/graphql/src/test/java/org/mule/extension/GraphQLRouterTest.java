/*
 * Tests the GraphQL router end to end. Most tests start a GraphQLExample, which registers the
 * fetcher and loader flows and serves HTTP on a free port, then send it real requests. The rest
 * drive the extension's operations directly through a Runner. Each test opens and closes its own
 * router, so the flows and limits set in one test don't carry into another.
 */
package org.mule.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import host.Runner;
import org.junit.jupiter.api.Test;
import org.mule.extension.example.GraphQLExample;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;

class GraphQLRouterTest {

  private static Properties config(String... extra) {
    Properties config = new Properties();
    config.setProperty("api", "library.graphql");
    // Arguments are read two at a time, name then value, so callers pass an even count.
    for (int i = 0; i < extra.length; i += 2) {
      config.setProperty(extra[i], extra[i + 1]);
    }
    return config;
  }

  private static String post(GraphQLExample example, String query) throws Exception {
    // Only double quotes are escaped when the query is wrapped into the JSON body, which is enough
    // for the queries these tests send.
    String body = "{\"query\":\"" + query.replace("\"", "\\\"") + "\"}";
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + example.port()
        + "/graphql")).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
        .body();
  }

  @Test
  void routesAPostToTheFetchersAndLoadsAuthorsInOneBatch() throws Exception {
    try (GraphQLExample example = new GraphQLExample(config(), 0)) {
      assertEquals("{\"data\":{\"books\":[{\"title\":\"Dune\",\"author\":{\"name\":\"Frank Herbert\"}},"
          + "{\"title\":\"Children of Dune\",\"author\":{\"name\":\"Frank Herbert\"}},"
          + "{\"title\":\"The Left Hand of Darkness\",\"author\":{\"name\":\"Ursula K. Le Guin\"}}]}}",
                   post(example, "{ books { title author { name } } }"));
      // Three books name two authors, yet the loader ran only once: the author lookups for the
      // whole response go to the DataLoader flow as a single batch.
      assertEquals(1, example.authorBatches);
    }
  }

  @Test
  void routesAGetWithVariables() throws Exception {
    try (GraphQLExample example = new GraphQLExample(config(), 0)) {
      // The GET form carries query and variables as URL-encoded query parameters, which the
      // example's handler decodes before calling route.
      String query = URLEncoder.encode("query One($id: ID!) { book(id: $id) { title } }", StandardCharsets.UTF_8);
      String variables = URLEncoder.encode("{\"id\":\"b3\"}", StandardCharsets.UTF_8);
      String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
          + example.port() + "/graphql?query=" + query + "&variables=" + variables)).GET().build(),
          HttpResponse.BodyHandlers.ofString()).body();
      assertEquals("{\"data\":{\"book\":{\"title\":\"The Left Hand of Darkness\"}}}", answer);
    }
  }

  @Test
  void aFieldWhoseFlowAnswersNullIsNull() throws Exception {
    try (GraphQLExample example = new GraphQLExample(config(), 0)) {
      // No book has id b99, so the fetcher answers null and the field comes back null without an
      // error.
      assertEquals("{\"data\":{\"book\":null}}", post(example, "{ book(id: \"b99\") { title } }"));
    }
  }

  @Test
  void enforcesTheDepthAndComplexityLimits() throws Exception {
    try (GraphQLExample example = new GraphQLExample(config("maxQueryDepthAllowed", "2"), 0)) {
      // books, author, name nests three levels, which goes over the depth limit of 2, while books,
      // title nests two levels and passes.
      assertTrue(post(example, "{ books { author { name } } }").contains("maximum query depth exceeded"));
      assertTrue(post(example, "{ books { title } }").startsWith("{\"data\""));
    }
    try (GraphQLExample example = new GraphQLExample(config("maxQueryComplexityAllowed", "2"), 0)) {
      // Asking for two fields under books goes over a complexity limit of 2.
      assertTrue(post(example, "{ books { id title } }").contains("maximum query complexity exceeded"));
    }
  }

  @Test
  void hidesTheSchemaUnlessIntrospectionIsEnabled() throws Exception {
    String introspection = "{ __schema { queryType { name } } }";
    try (GraphQLExample example = new GraphQLExample(config(), 0)) {
      // With the default config an introspection query gets an errors answer; only with
      // introspectionEnabled set does it return the schema's query type.
      assertTrue(post(example, introspection).contains("\"errors\""));
    }
    try (GraphQLExample example = new GraphQLExample(config("introspectionEnabled", "true"), 0)) {
      assertEquals("{\"data\":{\"__schema\":{\"queryType\":{\"name\":\"Query\"}}}}", post(example, introspection));
    }
  }

  @Test
  void aFieldWithNoFlowOrAnUnknownFieldIsAnError() throws Exception {
    try (GraphQLExample example = new GraphQLExample(config(), 0)) {
      // An unknown field fails validation against the schema. A known field that has no flow,
      // Author.books here, resolves to null in each author instead of failing the query.
      assertTrue(post(example, "{ books { isbn } }").contains("Field 'isbn' in type 'Book' is undefined"));
      assertEquals("{\"data\":{\"authors\":[{\"id\":\"a1\",\"books\":null},{\"id\":\"a2\",\"books\":null}]}}",
                   post(example, "{ authors { id books { title } } }"));
    }
  }

  @Test
  void aDuplicateFlowIsRefused() throws Exception {
    try (Runner runner = new Runner(GraphQLExtension.class, config())) {
      // The callbacks return null because they are never asked here. A second DataFetcher for the
      // same type and field is refused with IllegalStateException when that flow starts.
      runner.startFlow("DataFetcher", Map.of("objectTypeName", "Query", "fieldName", "books"), m -> null);
      Exception duplicate = org.junit.jupiter.api.Assertions.assertThrows(IllegalStateException.class,
          () -> runner.startFlow("DataFetcher", Map.of("objectTypeName", "Query", "fieldName", "books"), m -> null));
      assertEquals("Duplicated Entries", duplicate.getMessage());
    }
  }

  @Test
  void aRefusedDuplicateLeavesTheFirstFlowAnswering() throws Exception {
    try (Runner runner = new Runner(GraphQLExtension.class, config())) {
      runner.startFlow("DataFetcher", Map.of("objectTypeName", "Query", "fieldName", "book"), m -> Map.of("title", "Dune"));
      org.junit.jupiter.api.Assertions.assertThrows(IllegalStateException.class,
          () -> runner.startFlow("DataFetcher", Map.of("objectTypeName", "Query", "fieldName", "book"), m -> null));
      // route is called directly with the JSON body as bytes and an empty query map; the answer
      // comes from the first flow, which shows the refused registration replaced nothing.
      Result<java.io.InputStream, Void> answer = (Result<java.io.InputStream, Void>) runner.call("route", Map.of("payload",
          "{\"query\":\"{ book(id: \\\"b1\\\") { title } }\"}".getBytes(StandardCharsets.UTF_8), "method", "POST",
          "queryParams", Map.of()));
      assertEquals("{\"data\":{\"book\":{\"title\":\"Dune\"}}}",
                   new String(answer.getOutput().readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  void serializesPassThroughAndOffersTheSchemaKeys() throws Exception {
    try (Runner runner = new Runner(GraphQLExtension.class, config())) {
      // serialize returns its inbound content unchanged for a field, while serializeBatch turns
      // the JSON text [1] into a one-element list.
      Result<Object, Void> serialized = (Result<Object, Void>) runner.call("serialize", Map.of("objectTypeName",
          "Query", "fieldName", "books", "inboundContent", TypedValue.of(Map.of("title", "Dune"))));
      assertEquals(Map.of("title", "Dune"), serialized.getOutput());
      Result<Object, Void> batch = (Result<Object, Void>) runner.call("serializeBatch", Map.of("objectTypeName",
          "Author", "inboundContent", "[1]"));
      assertEquals(java.util.List.of(1), batch.getOutput());
      // The keys offered for serialize are exactly the schema's three object types.
      Set<String> keys = runner.keys("serialize").stream().map(MetadataKey::getId).collect(Collectors.toSet());
      assertEquals(Set.of("Query", "Book", "Author"), keys);
    }
  }
}
