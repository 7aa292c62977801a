/*
 * Checks the stream operations against a stream-enabled table. The setup puts, updates and deletes
 * one item, then looks up the table's stream ARN, which the describe, shard and record tests
 * share. Item writes go through LocalDynamo.run on the default configuration, while stream calls
 * use the streams() properties, which switch both the configuration and the connection.
 */
package org.mule.extension.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.extension.dynamodb.LocalDynamo.key;
import static org.mule.extension.dynamodb.LocalDynamo.run;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Runner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.extension.dynamodb.api.model.OperationType;
import org.mule.extension.dynamodb.api.model.Record;
import org.mule.extension.dynamodb.api.model.Stream;
import org.mule.extension.dynamodb.api.model.StreamDescription;
import org.mule.extension.dynamodb.api.model.StreamStatus;
import org.mule.extension.dynamodb.internal.error.DynamoDBErrorType;
import org.mule.extension.dynamodb.internal.extension.DynamoDBConnector;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/** The jobs of the "streams-config" configuration over a table whose stream records one item's changes. */
class DynamoDBStreamsTest {

  private static String table;
  private static String streamArn;

  @BeforeAll
  static void changes() throws Exception {
    // true enables a stream with new and old images, so each change record carries the item both
    // before and after the change.
    table = LocalDynamo.createTable("streamed", true);
    // Three writes to one key give three stream records in order: insert, modify and remove. The
    // update adds year, which the put left out.
    run("putItem", Map.of("tableName", table, "item", key("Abba", "SOS")));
    run("updateItem", Map.of("tableName", table, "key", key("Abba", "SOS"), "updateExpression", "SET #y = :y",
                             "attributeNames", "{\"#y\":\"year\"}", "attributeValues", "{\":y\":{\"n\":\"1975\"}}"));
    run("deleteItem", Map.of("tableName", table, "primarykey", key("Abba", "SOS")));
    List<Result<Stream, ?>> streams = LocalDynamo.pages(LocalDynamo.streams(), "listStreams", Map.of("tableName", table));
    // listStreams is paged, so the ARN is read from the first page's output.
    streamArn = streams.get(0).getOutput().getStreamArn();
  }

  private static Object stream(String operation, Map<String, ?> parameters) throws Exception {
    // Unlike LocalDynamo.run, this runs with the streams properties, then unwraps the single
    // Result.
    return ((Result<?, ?>) Runner.run(DynamoDBConnector.class, LocalDynamo.streams(), operation, parameters)).getOutput();
  }

  @Test
  void listStreams() throws Exception {
    List<Result<Stream, ?>> streams = LocalDynamo.pages(LocalDynamo.streams(), "listStreams", Map.of("tableName", table));
    assertEquals(1, streams.size());
    assertEquals(table, streams.get(0).getOutput().getTableName());
  }

  @Test
  void describeStream() throws Exception {
    StreamDescription described = (StreamDescription) stream("describeStream", Map.of("streamARN", streamArn));
    assertEquals(StreamStatus.ENABLED, described.getStreamStatus());
    // The test expects this table's stream to have exactly one shard.
    assertEquals(1, described.getShards().size());
  }

  @Test
  void describingTwiceGivesEqualShards() throws Exception {
    StreamDescription first = (StreamDescription) stream("describeStream", Map.of("streamARN", streamArn));
    StreamDescription second = (StreamDescription) stream("describeStream", Map.of("streamARN", streamArn));
    // Shards from two separate calls must be equal and must hash alike, so they compare correctly
    // across calls and in hashed collections.
    assertEquals(first.getShards().get(0), second.getShards().get(0));
    assertEquals(first.getShards().get(0).hashCode(), second.getShards().get(0).hashCode());
  }

  @Test
  void shardIteratorAndRecords() throws Exception {
    String shardId = ((StreamDescription) stream("describeStream", Map.of("streamARN", streamArn))).getShards().get(0)
        .getShardId();
    // TRIM_HORIZON starts at the oldest record in the shard, so every change made in the setup is
    // read.
    String iterator = (String) stream("getShardIterator", Map.of("streamARN", streamArn, "shardId", shardId,
                                                                 "shardIteratorType", "TRIM_HORIZON"));
    List<Result<Record, ?>> records = LocalDynamo.pages(LocalDynamo.streams(), "getRecords",
                                                        Map.of("shardIterator", iterator));
    assertEquals(List.of(OperationType.INSERT, OperationType.MODIFY, OperationType.REMOVE),
                 records.stream().map(r -> r.getOutput().getEventName()).collect(Collectors.toList()));
    Record modify = records.get(1).getOutput();
    // The modify record's old image is the item as first put, which had no year, so year is null
    // there and 1975 in the new image.
    assertNull(modify.getDynamodb().getOldImage().get("year"));
    assertEquals("1975", modify.getDynamodb().getNewImage().get("year").getN());
  }

  @Test
  void unknownStreamGivesResourceNotFound() {
    ModuleException failed = assertThrows(ModuleException.class,
                                          () -> stream("describeStream", Map.of("streamARN", streamArn + "x")));
    assertEquals(DynamoDBErrorType.RESOURCE_NOT_FOUND_EXCEPTION, failed.getType());
  }
}
