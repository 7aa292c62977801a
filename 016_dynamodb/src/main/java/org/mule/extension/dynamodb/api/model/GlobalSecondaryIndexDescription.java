package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexDescription} AWS DyanmoDB
 * DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class GlobalSecondaryIndexDescription implements Serializable {

  /**
   * Fixed so that instances serialized earlier still deserialize. If it changes, reading them back
   * fails with InvalidClassException.
   */
  private static final long serialVersionUID = -7160216000958662701L;

  private String indexName;
  /**
   * The list is stored and returned as given, not copied. Changes made through a caller's
   * reference show up here and alter equals and hashCode.
   */
  private List<KeySchemaElement> keySchema;
  private Projection projection;
  private IndexStatus indexStatus;
  /**
   * Primitive, so it defaults to false and is never null. The Long and object fields, by contrast,
   * stay null until set.
   */
  private boolean backfilling;
  private ProvisionedThroughputDescription provisionedThroughput;
  private Long indexSizeBytes;
  private Long itemCount;
  private String indexArn;

  /**
   * Leaves every field null, and backfilling false, until the setters are called.
   */
  public GlobalSecondaryIndexDescription() {}

  /**
   * @param indexName the index name
   * @param keySchema the key schema
   * @param projection the projection
   * @param indexStatus the status
   * @param backfilling the backfilling
   * @param provisionedThroughput the provisioned throughput
   * @param indexSizeBytes the index size in bytes
   * @param itemCount the item count
   * @param indexArn the ARN
   */
  public GlobalSecondaryIndexDescription(String indexName, List<KeySchemaElement> keySchema, Projection projection,
                                         IndexStatus indexStatus, boolean backfilling,
                                         ProvisionedThroughputDescription provisionedThroughput,
                                         Long indexSizeBytes, Long itemCount, String indexArn) {
    this.indexName = indexName;
    this.keySchema = keySchema;
    this.projection = projection;
    this.indexStatus = indexStatus;
    this.backfilling = backfilling;
    this.provisionedThroughput = provisionedThroughput;
    this.indexSizeBytes = indexSizeBytes;
    this.itemCount = itemCount;
    this.indexArn = indexArn;
  }

  /**
   * @return the index name
   */
  public String getIndexName() {
    return indexName;
  }

  /**
   * @return the key schema
   */
  public List<KeySchemaElement> getKeySchema() {
    return keySchema;
  }

  /**
   * @return the projection
   */
  public Projection getProjection() {
    return projection;
  }

  /**
   * @return the index status
   */
  public IndexStatus getIndexStatus() {
    return indexStatus;
  }

  /**
   * @return the backfilling
   */
  public boolean isBackfilling() {
    return backfilling;
  }

  /**
   * @return the provisioned throughput
   */
  public ProvisionedThroughputDescription getProvisionedThroughput() {
    return provisionedThroughput;
  }

  /**
   * @return the index size in bytes
   */
  public Long getIndexSizeBytes() {
    return indexSizeBytes;
  }

  /**
   * @return the item count
   */
  public Long getItemCount() {
    return itemCount;
  }

  /**
   * @return the ARN
   */
  public String getIndexArn() {
    return indexArn;
  }

  /**
   * @param indexName the index name
   */
  public void setIndexName(String indexName) {
    this.indexName = indexName;
  }

  /**
   * @param keySchema the key schema
   */
  public void setKeySchema(List<KeySchemaElement> keySchema) {
    this.keySchema = keySchema;
  }

  /**
   * @param projection the projection
   */
  public void setProjection(Projection projection) {
    this.projection = projection;
  }

  /**
   * @param indexStatus the status
   */
  public void setIndexStatus(IndexStatus indexStatus) {
    this.indexStatus = indexStatus;
  }

  /**
   * @param backfilling the backfilling
   */
  public void setBackfilling(boolean backfilling) {
    this.backfilling = backfilling;
  }

  /**
   * @param provisionedThroughput the provisioned throughput
   */
  public void setProvisionedThroughput(ProvisionedThroughputDescription provisionedThroughput) {
    this.provisionedThroughput = provisionedThroughput;
  }

  /**
   * @param indexSizeBytes the index size in bytes
   */
  public void setIndexSizeBytes(Long indexSizeBytes) {
    this.indexSizeBytes = indexSizeBytes;
  }

  /**
   * @param itemCount the item count
   */
  public void setItemCount(Long itemCount) {
    this.itemCount = itemCount;
  }

  /**
   * @param indexArn the ARN
   */
  public void setIndexArn(String indexArn) {
    this.indexArn = indexArn;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass() rather than instanceof, so an instance of a subclass never equals an
    // instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GlobalSecondaryIndexDescription that = (GlobalSecondaryIndexDescription) o;
    // Key schema lists compare in order: [HASH, RANGE] does not equal [RANGE, HASH]. indexStatus
    // uses == because enum constants are single instances, and two null statuses match.
    return backfilling == that.backfilling
        && Objects.equals(indexName, that.indexName) &&
        Objects.equals(keySchema, that.keySchema) &&
        Objects.equals(projection, that.projection) &&
        indexStatus == that.indexStatus &&
        Objects.equals(provisionedThroughput, that.provisionedThroughput) &&
        Objects.equals(indexSizeBytes, that.indexSizeBytes) &&
        Objects.equals(itemCount, that.itemCount) &&
        Objects.equals(indexArn, that.indexArn);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares. A field added to one must be added to the other,
    // or equal objects could hash differently.
    return Objects.hash(indexName, keySchema, projection, indexStatus, backfilling, provisionedThroughput, indexSizeBytes,
                        itemCount, indexArn);
  }

}
