package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.LocalSecondaryIndex} AWS DyanmoDB DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class LocalSecondaryIndex implements Serializable {

  /**
   * Fixed so that instances serialized earlier still deserialize. Changing it breaks reading them
   * back.
   */
  private static final long serialVersionUID = 9079362488947548039L;

  private String indexName;
  /**
   * Stored and returned by reference. Element order counts in equals.
   */
  private List<KeySchemaElement> keySchema;
  private Projection projection;

  public LocalSecondaryIndex() {}

  /**
   * @param indexName the index name
   * @param keySchema the key schema
   * @param projection the projection
   */
  public LocalSecondaryIndex(String indexName, List<KeySchemaElement> keySchema, Projection projection) {
    this.indexName = indexName;
    this.keySchema = keySchema;
    this.projection = projection;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LocalSecondaryIndex that = (LocalSecondaryIndex) o;
    // All three fields must match. Two instances with every field null are equal.
    return Objects.equals(indexName, that.indexName) &&
        Objects.equals(keySchema, that.keySchema) &&
        Objects.equals(projection, that.projection);
  }

  @Override
  public int hashCode() {
    return Objects.hash(indexName, keySchema, projection);
  }


}
