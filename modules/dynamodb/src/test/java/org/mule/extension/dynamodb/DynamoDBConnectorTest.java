/*
 * Runs the connector's table, item, batch and query operations against the local DynamoDB through
 * LocalDynamo.run, which builds the connector from the shared properties for each call and returns
 * the operation's output. One table keyed by artist and song is made and seeded once before all
 * tests and shared by them. Tests that need a table in a known state make their own through
 * createTable. Writes to the shared table use keys of other artists, or change only an item the
 * queries don't select, so the counts the query tests assert hold whatever order the tests run in.
 */
package org.mule.extension.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.extension.dynamodb.LocalDynamo.key;
import static org.mule.extension.dynamodb.LocalDynamo.run;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Runner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.dynamodb.api.model.AttributeValue;
import org.mule.extension.dynamodb.api.model.BatchGetItemResult;
import org.mule.extension.dynamodb.api.model.BatchWriteItemResult;
import org.mule.extension.dynamodb.api.model.DeleteItemResult;
import org.mule.extension.dynamodb.api.model.GetItemResult;
import org.mule.extension.dynamodb.api.model.ListTablesResult;
import org.mule.extension.dynamodb.api.model.PutItemResult;
import org.mule.extension.dynamodb.api.model.QueryResult;
import org.mule.extension.dynamodb.api.model.ScanResult;
import org.mule.extension.dynamodb.api.model.TableDescription;
import org.mule.extension.dynamodb.api.model.UpdateItemResult;
import org.mule.extension.dynamodb.internal.error.DynamoDBErrorType;
import org.mule.extension.dynamodb.internal.extension.DynamoDBConnector;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.extension.api.exception.ModuleException;

/** The table, item, batch and query jobs of the "config" configuration, run through the runner. */
class DynamoDBConnectorTest {

  private static String table;

  @BeforeAll
  static void table() throws Exception {
    // false leaves this table without a stream.
    table = LocalDynamo.createTable("music", false);
    // The batch request is JSON keyed by table name, and each entry is a putRequest holding the
    // item's attributes in typed form: s for a string, n for a number written as text. The seed
    // gives one artist three songs from three different years and a second artist one song, which
    // the query, scan and batch-get assertions below rely on.
    run("batchPutItem", Map.of("requestPutItems", "{\"" + table + "\":["
        + "{\"putRequest\":{\"artist\":{\"s\":\"Abba\"},\"song\":{\"s\":\"SOS\"},\"year\":{\"n\":\"1975\"}}},"
        + "{\"putRequest\":{\"artist\":{\"s\":\"Abba\"},\"song\":{\"s\":\"Waterloo\"},\"year\":{\"n\":\"1974\"}}},"
        + "{\"putRequest\":{\"artist\":{\"s\":\"Abba\"},\"song\":{\"s\":\"Fernando\"},\"year\":{\"n\":\"1976\"}}},"
        + "{\"putRequest\":{\"artist\":{\"s\":\"Queen\"},\"song\":{\"s\":\"Bohemian\"},\"year\":{\"n\":\"1975\"}}}]}"));
  }

  @Test
  void createTable() throws Exception {
    String name = LocalDynamo.createTable("created", false);
    TableDescription described = run("describeTable", Map.of("tableName", name));
    assertEquals(name, described.getTableName());
    // Index 1 of the key schema is song, the range key, since createTable lists the hash key
    // first.
    assertEquals("RANGE", described.getKeySchema().get(1).getKeyType().name());
    // createTable asks for 5 read and 5 write capacity units on every table it makes.
    assertEquals(5L, described.getProvisionedThroughput().getReadCapacityUnits());
  }

  @Test
  void describeTable() throws Exception {
    TableDescription described = run("describeTable", Map.of("tableName", table));
    assertEquals("ACTIVE", described.getTableStatus());
    assertEquals(List.of("artist", "song"), described.getAttributeDefinitions().stream()
        .map(d -> d.getAttributeName()).collect(Collectors.toList()));
  }

  @Test
  void listTables() throws Exception {
    ListTablesResult listed = run("listTables", Map.of());
    assertTrue(listed.getTableNames().contains(table));
  }

  @Test
  void updateTable() throws Exception {
    String name = LocalDynamo.createTable("updated", false);
    // 7 differs from the 5 set at creation, so the call is a real change and the returned
    // description is expected to say UPDATING rather than ACTIVE.
    TableDescription updated = run("updateTable", Map.of("tableName", name, "readCapacityUnits", "7",
                                                         "writeCapacityUnits", "7"));
    assertEquals(name, updated.getTableName());
    assertEquals("UPDATING", updated.getTableStatus());
  }

  @Test
  void deleteTable() throws Exception {
    String name = LocalDynamo.createTable("deleted", false);
    // The returned description already shows DELETING, and the describe call that follows must
    // fail for the test to pass.
    assertEquals("DELETING", ((TableDescription) run("deleteTable", Map.of("tableName", name))).getTableStatus());
    ModuleException gone = assertThrows(ModuleException.class, () -> run("describeTable", Map.of("tableName", name)));
    // The service error arrives mapped to the connector's own error type, which is compared
    // instead of the message.
    assertEquals(DynamoDBErrorType.RESOURCE_NOT_FOUND_EXCEPTION, gone.getType());
  }

  @Test
  void putItemReturnsTheReplacedItem() throws Exception {
    String item = "{\"artist\":{\"s\":\"Blur\"},\"song\":{\"s\":\"Song 2\"},\"live\":{\"bool\":true},"
        + "\"tags\":{\"ss\":[\"pop\"]}}";
    // A put returns the item it replaced, so the first put of a new key gives null attributes.
    PutItemResult first = run("putItem", Map.of("tableName", table, "item", item));
    assertNull(first.getAttributes());
    // Putting only the key replaces the whole item, and the returned old image still holds the
    // bool and string-set attributes written by the first put.
    PutItemResult second = run("putItem", Map.of("tableName", table, "item", key("Blur", "Song 2")));
    assertEquals(Boolean.TRUE, second.getAttributes().get("live").getBool());
    assertEquals(List.of("pop"), second.getAttributes().get("tags").getSs());
  }

  @Test
  void getItem() throws Exception {
    GetItemResult got = run("getItem", Map.of("tableName", table, "key", key("Abba", "SOS")));
    assertEquals("1975", got.getItem().get("year").getN());
    // A missing key is not an error: the result's item is simply null.
    GetItemResult missing = run("getItem", Map.of("tableName", table, "key", key("Abba", "Nope")));
    assertNull(missing.getItem());
  }

  @Test
  void updateItemWithExpressions() throws Exception {
    // #y stands for year through attributeNames and :y supplies the value through attributeValues.
    // The condition passes because the seeded item exists, and ALL_NEW makes the result carry the
    // item as it is after the update, with year 1977.
    UpdateItemResult updated = run("updateItem", Map.of("tableName", table, "key", key("Queen", "Bohemian"),
                                                        "updateExpression", "SET #y = :y",
                                                        "attributeNames", "{\"#y\":\"year\"}",
                                                        "attributeValues", "{\":y\":{\"n\":\"1977\"}}",
                                                        "conditionExpression", "attribute_exists(artist)",
                                                        "returnValues", "ALL_NEW"));
    assertEquals("1977", updated.getAttributes().get("year").getN());
  }

  @Test
  void updateItemFailingItsConditionGivesTheServiceError() {
    ModuleException failed = assertThrows(ModuleException.class, () -> run("updateItem", Map.of(
        "tableName", table, "key", key("Nobody", "Nothing"), "updateExpression", "SET #y = :y",
        "attributeNames", "{\"#y\":\"year\"}", "attributeValues", "{\":y\":{\"n\":\"1\"}}",
        "conditionExpression", "attribute_exists(artist)")));
    // No item has this key, so attribute_exists(artist) fails and the call throws with the
    // conditional-check error type instead of creating the item.
    assertEquals(DynamoDBErrorType.CONDITIONAL_CHECK_FAILED_EXCEPTION, failed.getType());
  }

  @Test
  void deleteItemReturnsTheDeletedItem() throws Exception {
    run("putItem", Map.of("tableName", table, "item", key("Oasis", "Wonderwall")));
    // deleteItem takes its key as primarykey, not key, and returns the removed item as its
    // attributes.
    DeleteItemResult deleted = run("deleteItem", Map.of("tableName", table, "primarykey", key("Oasis", "Wonderwall")));
    assertEquals("Wonderwall", deleted.getAttributes().get("song").getS());
  }

  @Test
  void batchPutGetAndDelete() throws Exception {
    // The output of key() doubles as the put request's item, so the batch writes an item that
    // holds only its key.
    BatchWriteItemResult put = run("batchPutItem", Map.of("requestPutItems", "{\"" + table + "\":["
        + "{\"putRequest\":" + key("Pulp", "Common People") + "}]}"));
    // An empty unprocessed map means the whole batch was written in this one call.
    assertTrue(put.getUnprocessedItems().isEmpty());
    BatchGetItemResult got = run("batchGetItem", Map.of("requestItems", "{\"" + table + "\":{\"keys\":["
        + key("Pulp", "Common People") + "," + key("Abba", "SOS") + "]}}"));
    // Responses are grouped by table name; both requested keys exist, the one just written and a
    // seeded one, so two items come back.
    assertEquals(2, got.getResponses().get(table).size());
    run("batchDeleteItem", Map.of("requestDeleteItems", "{\"" + table + "\":["
        + "{\"deleteRequest\":" + key("Pulp", "Common People") + "}]}"));
    // A follow-up getItem confirms the batch delete removed the item.
    assertNull(((GetItemResult) run("getItem", Map.of("tableName", table, "key", key("Pulp", "Common People"))))
        .getItem());
  }

  @Test
  void queryByKeyCondition() throws Exception {
    // The key condition matches the first artist's three seeded songs. Results come ordered by the
    // range key, song, so with forward order the alphabetically first title comes first.
    QueryResult found = run("query", Map.of("tableName", table, "keyConditionExpression", "artist = :a",
                                            "attributeValues", "{\":a\":{\"s\":\"Abba\"}}", "scanIndexForward", "true"));
    assertEquals(3, found.getCount());
    assertEquals("Fernando", found.getItems().get(0).get("song").getS());
  }

  @Test
  void queryWithoutScanIndexForwardReadsInAscendingOrder() throws Exception {
    QueryResult found = run("query", Map.of("tableName", table, "keyConditionExpression", "artist = :a",
                                            "attributeValues", "{\":a\":{\"s\":\"Abba\"}}"));
    // Leaving scanIndexForward out gives the same first item as setting it to true.
    assertEquals("Fernando", found.getItems().get(0).get("song").getS());
  }

  @Test
  void paginatedQueryFollowsTheLastEvaluatedKey() throws Exception {
    // pages returns the list of page results instead of one output. limit 2 caps each page, so the
    // three matching items arrive as a page of 2 and then a page of 1 as the connector follows the
    // last evaluated key.
    List<org.mule.runtime.extension.api.runtime.operation.Result<List<Map<String, AttributeValue>>, ?>> pages =
        LocalDynamo.pages(LocalDynamo.config(), "paginatedQuery",
                          Map.of("tableName", table, "keyConditionExpression", "artist = :a",
                                 "attributeValues", "{\":a\":{\"s\":\"Abba\"}}", "scanIndexForward", "true",
                                 "limit", "2"));
    assertEquals(List.of(2, 1), pages.stream().map(p -> p.getOutput().size()).collect(Collectors.toList()));
  }

  @Test
  void scanWithFilterExpressionAndConditionFilter() throws Exception {
    // Only one seeded item has year 1974, so it is the first item of the filtered scan.
    ScanResult byExpression = run("scan", Map.of("tableName", table, "filterExpression", "#y = :y",
                                                 "attributeNames", "{\"#y\":\"year\"}",
                                                 "attributeValues", "{\":y\":{\"n\":\"1974\"}}"));
    assertEquals("Waterloo", byExpression.getItems().get(0).get("song").getS());
    // conditionFilter is the per-attribute form: BEGINS_WITH on song with a single value in its
    // list, and exactly one stored title starts with that prefix.
    ScanResult byCondition = run("scan", Map.of("tableName", table, "conditionFilter",
                                                "{\"song\":{\"comparisonOperator\":\"BEGINS_WITH\","
                                                    + "\"attributeValueList\":[{\"s\":\"Fer\"}]}}"));
    assertEquals(1, byCondition.getCount());
  }

  @Test
  void tableNamesAsMetadataKeysAndValues() throws Exception {
    // Both the metadata keys of getItem and the value options of describeTable's tableName
    // parameter must include the shared table's name.
    try (Runner runner = new Runner(DynamoDBConnector.class, LocalDynamo.config())) {
      assertTrue(runner.keys("getItem").stream().map(MetadataKey::getId).anyMatch(table::equals));
      assertTrue(runner.values("describeTable", "tableName", Map.of()).stream().anyMatch(v -> v.getId().equals(table)));
    }
  }
}
