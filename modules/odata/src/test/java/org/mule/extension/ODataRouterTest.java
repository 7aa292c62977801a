/*
 * Exercises the OData module end to end. Most tests start the bookstore example on a free port (0)
 * and send real HTTP requests through its listener into the route operation and the example's
 * flows. They then check status codes, JSON bodies and what the flows recorded. Other tests drive
 * the extension directly through Runner, either by starting listener flows to see their start-up
 * checks or by calling single operations with a parameter map. Each example and runner is opened
 * in try-with-resources, so its port and flows are released even when an assertion fails.
 */
package org.mule.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import host.Runner;
import org.junit.jupiter.api.Test;
import org.mule.extension.api.transformation.SQLTransformerOutputAttributes;
import org.mule.extension.example.ODataExample;
import org.mule.extension.api.routing.RouteOutputAttributes;
import org.mule.extension.api.serialization.EntityCollectionSuccessResponse;
import org.mule.extension.internal.ODataExtension;
import org.mule.extension.internal.exception.ODataModuleException;
import org.mule.extension.internal.utils.OlingoUtils;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.apache.olingo.commons.core.edm.primitivetype.EdmBoolean;
import org.apache.olingo.commons.core.edm.primitivetype.EdmInt32;
import org.apache.olingo.commons.core.edm.primitivetype.EdmString;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.extension.api.runtime.operation.Result;

class ODataRouterTest {

  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Every test loads the same bookstore.xml model, so entity sets, keys and navigation properties
   * are the same throughout.
   */
  static Properties config() {
    Properties config = new Properties();
    config.setProperty("apiDefinition", "bookstore.xml");
    return config;
  }

  /**
   * The URL is built from the example's bound port and its /odata context. A null body sends no
   * body and no Content-Type header; any other body is sent as JSON text. A new HttpClient is made
   * for each call.
   */
  static HttpResponse<String> send(ODataExample example, String method, String path, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + example.port() + "/odata" + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (body != null) {
      request.header("Content-Type", "application/json");
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The status is asserted to be 200 before parsing, with the response body as the failure
   * message, so an OData error shows its own text.
   */
  static Map<String, Object> get(ODataExample example, String path) throws Exception {
    HttpResponse<String> response = send(example, "GET", path, null);
    assertEquals(200, response.statusCode(), response.body());
    return JSON.readValue(response.body(), Map.class);
  }

  /**
   * Collects the Id of each entry in the "value" array, keeping their order. Jackson reads small
   * JSON integers as Integer, so the results compare equal to List.of(1, 2).
   */
  static List<Object> ids(Map<String, Object> collection) {
    return ((List<Map<String, Object>>) collection.get("value")).stream().map(e -> e.get("Id")).collect(Collectors.toList());
  }

  @Test
  void routesReadsToTheFlowsAndPagesCollections() throws Exception {
    try (ODataExample example = new ODataExample(config(), 0)) {
      String root = "http://127.0.0.1:" + example.port() + "/odata/";
      // With a page size of 2 and four books, the first page holds Ids 1 and 2. Its nextLink
      // carries skiptoken 2, which is the offset of the next page.
      Map<String, Object> first = get(example, "/Books");
      assertEquals(root + "$metadata#Books", first.get("@odata.context"));
      assertEquals(List.of(1, 2), ids(first));
      assertEquals(root + "Books?$skiptoken=2", first.get("@odata.nextLink"));
      // skiptoken 2 starts the second page at offset 2, giving Ids 3 and 4. $count=true reports
      // the total of 4 that the flow passed along with the page.
      Map<String, Object> second = get(example, "/Books?$skiptoken=2&$count=true");
      assertEquals(List.of(3, 4), ids(second));
      assertEquals(4, second.get("@odata.count"));
      // $top=1 caps the page at min(2, 1) = 1 entity.
      assertEquals(List.of(1), ids(get(example, "/Books?$top=1")));
      assertEquals("Dune", get(example, "/Books(1)").get("Title"));
      // A single property path is answered as an object whose "value" holds the property.
      assertEquals("Dune", get(example, "/Books(1)/Title").get("value"));
      // Keys starting with "@", such as the context annotation, are filtered out so only the
      // complex property's own fields are compared.
      assertEquals(Map.of("City", "Tacoma", "Country", "US"), get(example, "/Authors(1)/Address")
          .entrySet().stream().filter(e -> !e.getKey().startsWith("@")).collect(Collectors.toMap(Map.Entry::getKey,
                                                                                                 Map.Entry::getValue)));
    }
  }

  @Test
  void readsAPropertyNestedInAComplexProperty() throws Exception {
    try (ODataExample example = new ODataExample(config(), 0)) {
      assertEquals("Tacoma", get(example, "/Authors(1)/Address/City").get("value"));
    }
  }

  @Test
  void answersTheServiceDocumentAndMetadataItself() throws Exception {
    try (ODataExample example = new ODataExample(config(), 0)) {
      // The service document lists the entity sets as Authors then Books, each with url equal to
      // its name. Neither it nor $metadata needs a flow of the example.
      assertEquals(List.of(Map.of("name", "Authors", "url", "Authors"), Map.of("name", "Books", "url", "Books")),
                   get(example, "/").get("value"));
      HttpResponse<String> metadata = send(example, "GET", "/$metadata", null);
      assertTrue(metadata.body().contains("<EntitySet Name=\"Books\" EntityType=\"bs.Book\">"), metadata.body());
    }
  }

  @Test
  void createsUpdatesAndDeletesThroughTheFlows() throws Exception {
    try (ODataExample example = new ODataExample(config(), 0)) {
      // The POST flow gives the new book the highest existing Id plus one: Ids 1 to 4 give 5.
      // Creation answers 201.
      HttpResponse<String> created = send(example, "POST", "/Books", "{\"Title\":\"Dune Messiah\",\"Year\":1969}");
      assertEquals(201, created.statusCode(), created.body());
      assertEquals(5, JSON.readValue(created.body(), Map.class).get("Id"));
      HttpResponse<String> updated = send(example, "PATCH", "/Books(5)", "{\"Price\":5.5}");
      assertEquals(200, updated.statusCode(), updated.body());
      // The merged Price is checked in the example's own map, so this shows the PATCH flow stored
      // it.
      assertEquals(5.5, example.books.get(5).get("Price"));
      assertEquals(204, send(example, "DELETE", "/Books(5)", null).statusCode());
      // For a missing Id the GET flow answers an empty map. The route reports that as 404 with
      // "Entity Not Found".
      HttpResponse<String> gone = send(example, "GET", "/Books(5)", null);
      assertEquals(404, gone.statusCode());
      assertTrue(gone.body().contains("Entity Not Found"), gone.body());
    }
  }

  @Test
  void expandsANavigationThroughItsOwnFlowWithTheItemsOptions() throws Exception {
    try (ODataExample example = new ODataExample(config(), 0)) {
      // Expanding one author calls the "/Authors/Books" flow with author key 2, which yields books
      // 3 and 4. The list is wrapped under "value" so that ids can read it.
      Map<String, Object> author = get(example, "/Authors(2)?$expand=Books");
      assertEquals(List.of(3, 4), ids(Map.of("value", author.get("Books"))));
      // Spaces are sent as %20, and the nested options inside the parentheses are separated by
      // ";".
      Map<String, Object> authors = get(example, "/Authors?$expand=Books($filter=Year%20gt%201970;$top=1)");
      assertEquals(2, ((List<?>) authors.get("value")).size());
      // Index 0 holds no options, so this is not index 0. The collection request expands each of
      // the two authors, adding entries 0 and 1. Options reach the flow as strings keyed without
      // "$", so top is "1".
      assertEquals(Map.of("filter", "Year gt 1970", "top", "1"), example.authorBooksOptions.get(1));
    }
  }

  @Test
  void anExpandedItemsFilterKeepsItsGrouping() throws Exception {
    try (ODataExample example = new ODataExample(config(), 0)) {
      get(example, "/Authors(2)?$expand=Books($filter=Year%20sub%20(Year%20sub%201)%20eq%201)");
      get(example, "/Authors(2)?$expand=Books($filter=not%20(Year%20in%20(1969,1979)))");
      // The fresh example records one entry per request, in order. The filter text handed to the
      // flow keeps its parentheses; without them "Year sub (Year sub 1)" and the negated "in"
      // would change meaning.
      assertEquals(List.of("Year sub (Year sub 1) eq 1", "not (Year in (1969,1979))"),
                   example.authorBooksOptions.stream().map(o -> o.get("filter")).collect(Collectors.toList()));
    }
  }

  @Test
  void eachExpandedEntityCarriesItsOwnId() throws Exception {
    try (ODataExample example = new ODataExample(config(), 0)) {
      // without its keys selected, an entity is written with its id
      List<Map<String, Object>> books = (List<Map<String, Object>>) get(example, "/Authors(1)?$expand=Books($select=Title)")
          .get("Books");
      // Because Id is not selected, each book carries its id in the form "Books(1)", naming the
      // entity set and key.
      assertEquals(List.of("Books(1)", "Books(2)"), books.stream().map(b -> b.get("@odata.id")).collect(Collectors.toList()));
      // so is each entity read through a navigation path, with the id of the entity set the path leads to
      books = (List<Map<String, Object>>) get(example, "/Authors(1)/Books?$select=Title").get("value");
      // Read through a navigation path, each id still names the Books set, not the
      // Authors(1)/Books path.
      assertEquals(List.of("Books(1)", "Books(2)"), books.stream().map(b -> b.get("@odata.id")).collect(Collectors.toList()));
    }
  }

  @Test
  void reportsODataErrorsWithTheirStatus() throws Exception {
    try (ODataExample example = new ODataExample(config(), 0)) {
      // An unknown entity set answers 404, and the message names the set.
      HttpResponse<String> unknownSet = send(example, "GET", "/Shelves", null);
      assertEquals(404, unknownSet.statusCode());
      assertTrue(unknownSet.body().contains("Shelves"), unknownSet.body());
      // The GET "/Books" entity listener is started with expandSupported false, so $expand there
      // answers 501.
      HttpResponse<String> expandDisabled = send(example, "GET", "/Books(1)?$expand=Author", null);
      assertEquals(501, expandDisabled.statusCode());
      assertTrue(expandDisabled.body().contains("$expand option support is disabled"), expandDisabled.body());
      // No flow is started for DELETE "/Authors"; the error names the missing key by kind, method
      // and path.
      HttpResponse<String> noFlow = send(example, "DELETE", "/Authors(1)", null);
      assertTrue(noFlow.body().contains("Missing flow implementation for key: {[ENTITY] DELETE : /Authors}"),
                 noFlow.body());
      // The PATCH flow throws IllegalArgumentException while parsing the body. The example's error
      // handler turns that non-OData failure into 500 with the exception's text.
      HttpResponse<String> flowFailed = send(example, "PATCH", "/Books(1)", "not json");
      assertEquals(500, flowFailed.statusCode());
      assertTrue(flowFailed.body().contains("The body is not JSON"), flowFailed.body());
    }
  }

  @Test
  void listenersAreCheckedWhenTheyStart() throws Exception {
    // Runs without HTTP. The flows return null because none of them is ever called.
    try (Runner runner = new Runner(ODataExtension.class, config())) {
      runner.startFlow("RequestEntityListener", Map.of("method", "GET", "path", "/Books"), m -> null);
      // A second listener with the same method and path is rejected when it starts.
      IllegalStateException duplicate = assertThrows(IllegalStateException.class, () -> runner
          .startFlow("RequestEntityListener", Map.of("method", "GET", "path", "/Books"), m -> null));
      assertEquals("Duplicated Entries", duplicate.getMessage());
      // Every expandable property must name a navigation property of the entity type. Author has
      // Books but not Shelves, so this start fails.
      InitialisationException unknown = assertThrows(InitialisationException.class, () -> runner
          .startFlow("RequestEntityListener", Map.of("method", "GET", "path", "/Authors",
                                                     "expandableProperties", List.of("Books", "Shelves")), m -> null));
      assertEquals("Expandable property \"Shelves\" does not match any navigation property name of entity type Author",
                   unknown.getMessage());
      // The listener's metadata keys are grouped by method, with paths as children. PATCH offers
      // each entity set and each navigation path.
      Set<String> paths = runner.keys("RequestEntityListener").stream().filter(k -> k.getId().equals("PATCH"))
          .flatMap(k -> k.getChilds().stream()).map(MetadataKey::getId).collect(Collectors.toSet());
      assertEquals(Set.of("/Authors", "/Authors/Books", "/Books", "/Books/Author"), paths);
    }
  }

  @Test
  void transformsQueryOptionsToAParameterizedSqlSelect() throws Exception {
    // The filter becomes a WHERE clause with named parameters numbered in order of appearance,
    // contains becomes LIKE, orderby maps directly and top becomes LIMIT. select picks the
    // columns.
    Result<InputStream, SQLTransformerOutputAttributes> sql =
        (Result<InputStream, SQLTransformerOutputAttributes>) Runner.run(ODataExtension.class, config(),
            "transformToSqlSelect", Map.of("entityTypeName", "Book", "entityTypeFields", "[\"Id\",\"Title\",\"Year\"]",
                                           "entityTypeKeys", "{}", "entitySetName", "Books",
                                           "systemQueryOptions", "{\"filter\":\"Year gt 1970 and contains(Title,'Dune')\","
                                               + "\"orderby\":\"Year desc\",\"top\":\"2\",\"select\":\"Id,Title\"}"));
    assertEquals("SELECT Id, Title FROM Books WHERE ((Year > :parameter1) AND Title LIKE :parameter2) "
        + "ORDER BY Year DESC LIMIT :parameter3", new String(sql.getOutput().readAllBytes(), StandardCharsets.UTF_8));
    // The filter literals stay strings ("1970", "%Dune%"), while the top value is bound as the
    // integer 2.
    assertEquals(Map.of("parameter1", "1970", "parameter2", "%Dune%", "parameter3", 2),
                 sql.getAttributes().get().getQueryParameters());
  }

  /**
   * Uses a fixed Book type with fields Id and Title on the Books set, so that only the keys and
   * the query options vary.
   */
  private static String sqlSelect(String entityTypeKeys, String systemQueryOptions) throws Exception {
    Result<InputStream, SQLTransformerOutputAttributes> sql =
        (Result<InputStream, SQLTransformerOutputAttributes>) Runner.run(ODataExtension.class, config(),
            "transformToSqlSelect", Map.of("entityTypeName", "Book", "entityTypeFields", "[\"Id\",\"Title\"]",
                                           "entityTypeKeys", entityTypeKeys, "entitySetName", "Books",
                                           "systemQueryOptions", systemQueryOptions));
    return new String(sql.getOutput().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void anEntitysKeyBoundsItsWholeSqlFilter() throws Exception {
    // The key condition is ANDed around the whole filter in parentheses, so the OR inside it
    // cannot reach rows outside key 3. The filter takes parameters 1 and 2, and the key takes
    // parameter 3.
    assertEquals("SELECT Id, Title FROM Books WHERE (((Title = :parameter1) OR (Id = :parameter2)) AND (Id = :parameter3))",
                 sqlSelect("{\"Id\":\"3\"}", "{\"filter\":\"Title eq 'Dune' or Id eq 2\"}"));
  }

  @Test
  void sqlFiltersMatchNullsAndLikeWildcardsAsWritten() throws Exception {
    // startswith becomes LIKE with ESCAPE '!' so the "%" in '50%' matches literally. eq null
    // becomes IS NULL rather than a bound parameter.
    assertEquals("SELECT Id, Title FROM Books WHERE (Title LIKE :parameter1 ESCAPE '!' OR (Title IS NULL))",
                 sqlSelect("{}", "{\"filter\":\"startswith(Title,'50%') or Title eq null\"}"));
  }

  @Test
  void serializersPassTheContentThrough() throws Exception {
    // The serializer returns the inbound content byte for byte.
    Result<InputStream, Void> entity = (Result<InputStream, Void>) Runner.run(ODataExtension.class, config(),
        "serializeEntity", Map.of("method", "GET", "path", "/Books",
                                  "inboundContent", new ByteArrayInputStream("{\"Id\":1}".getBytes(StandardCharsets.UTF_8))));
    assertEquals("{\"Id\":1}", new String(entity.getOutput().readAllBytes(), StandardCharsets.UTF_8));
  }

  /**
   * Starts only the "/Books" collection flow, with Author marked expandable, and calls route
   * directly with $expand=Author. The flow returns one book, and the helper returns the routed
   * "value" list.
   */
  private static Object routeBooksExpandingAuthor(boolean ignoreErrors) throws Exception {
    try (Runner runner = new Runner(ODataExtension.class, config())) {
      // Author is expandable, but no flow answers "/Books/Author"
      runner.startFlow("RequestEntityCollectionListener", Map.of("method", "GET", "path", "/Books",
                                                                  "expandableProperties", List.of("Author"),
                                                                  "ignoreErrorsOnExpansionEnabled", ignoreErrors),
                       m -> new EntityCollectionSuccessResponse((TypedValue) TypedValue.of(Map.of("value",
                           List.of(Map.of("Id", 1, "Title", "Dune", "AuthorId", 1)))), new MultiMap<>(), null));
      Result<InputStream, RouteOutputAttributes> result = (Result<InputStream, RouteOutputAttributes>) runner
          .call("route", Map.of("content", "", "method", "GET", "maskedRequestPath", "/Books", "scheme", "HTTP",
                                "host", "localhost", "listenerPath", "/odata/*", "queryString", "$expand=Author"));
      return JSON.readValue(result.getOutput(), Map.class).get("value");
    }
  }

  @Test
  void aFailedExpansionIsAnErrorUnlessIgnored() throws Exception {
    // Without ignoring errors, the missing expansion flow makes route throw an EXPANSION error
    // that names the property and the entity path Books(1).
    ODataModuleException failed = assertThrows(ODataModuleException.class, () -> routeBooksExpandingAuthor(false));
    assertEquals("EXPANSION", failed.getType().getType());
    assertTrue(failed.getMessage().contains("Unable to expand Author of /Books(1)"), failed.getMessage());
    // With errors ignored, the book still comes back, and its Author key is present with a null
    // value.
    Map<String, Object> book = ((List<Map<String, Object>>) routeBooksExpandingAuthor(true)).get(0);
    assertEquals("Dune", book.get("Title"));
    assertTrue(book.containsKey("Author") && book.get("Author") == null, book.toString());
  }

  @Test
  void formatsKeyLiteralsByTheirEdmType() {
    // A string key is quoted with single quotes, its inner quote is doubled and é is
    // percent-encoded as its UTF-8 bytes, while the space and "&" stay as written.
    assertEquals("'O''Neil%C3%A9 & co'", OlingoUtils.formatODataValue(EdmString.getInstance(), "O'Neilé & co", false));
    assertEquals("7", OlingoUtils.formatODataValue(EdmInt32.getInstance(), 7, false));
    assertEquals("true", OlingoUtils.formatODataValue(EdmBoolean.getInstance(), true, false));
    // A null value is written as the bare word null, whatever the type.
    assertEquals("null", OlingoUtils.formatODataValue(EdmInt32.getInstance(), null, false));
    // The Java value must match the EDM type, so a String for Int32 is rejected.
    assertThrows(IllegalArgumentException.class, () -> OlingoUtils.formatODataValue(EdmInt32.getInstance(), "7", false));
  }
}
