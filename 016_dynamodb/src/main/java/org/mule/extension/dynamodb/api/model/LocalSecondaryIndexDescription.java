package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.LocalSecondaryIndexDescription} AWS DyanmoDB
 * DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class LocalSecondaryIndexDescription implements Serializable {

  /**
   * Fixed so that instances serialized earlier still deserialize. Changing it breaks reading them
   * back.
   */
  private static final long serialVersionUID = 6212052767425643212L;

  private String indexName;
  private List<KeySchemaElement> keySchema;
  private Projection projection;
  /**
   * Boxed so it can be null when unset, which is distinct from 0L.
   */
  private Long indexSizeBytes;
  private Long itemCount;
  private String indexArn;

  public LocalSecondaryIndexDescription() {}

  /**
   * @param indexName the index name
   * @param keySchema the key schema
   * @param projection the projection
   * @param indexSizeBytes the index size in bytes
   * @param itemCount the item count
   * @param indexArn the ARN
   */
  public LocalSecondaryIndexDescription(String indexName, List<KeySchemaElement> keySchema, Projection projection,
                                        Long indexSizeBytes, Long itemCount, String indexArn) {
    this.indexName = indexName;
    // Collections and strings are kept by reference, not copied.
    this.keySchema = keySchema;
    this.projection = projection;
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LocalSecondaryIndexDescription that = (LocalSecondaryIndexDescription) o;
    // Objects.equals compares the Long values, so two separately boxed 1000L are equal. With ==,
    // they would compare references.
    return Objects.equals(indexName, that.indexName) &&
        Objects.equals(keySchema, that.keySchema) &&
        Objects.equals(projection, that.projection) &&
        Objects.equals(indexSizeBytes, that.indexSizeBytes) &&
        Objects.equals(itemCount, that.itemCount) &&
        Objects.equals(indexArn, that.indexArn);
  }

  @Override
  public int hashCode() {
    return Objects.hash(indexName, keySchema, projection, indexSizeBytes, itemCount, indexArn);
  }

}
