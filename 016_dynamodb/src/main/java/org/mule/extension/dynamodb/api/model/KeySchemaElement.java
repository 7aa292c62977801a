package org.mule.extension.dynamodb.api.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * DTO equivalent in Mule of the {@link software.amazon.awssdk.services.dynamodb.model.KeySchemaElement} AWS DyanmoDB DTO.
 * <p>
 * Please, read the documentation of the AWS DyanmoDB DTO since it may include valuable for understanding this one.
 *
 */
public class KeySchemaElement implements Serializable {

  /**
   * Fixed so that instances serialized earlier still deserialize. Changing it breaks reading them
   * back.
   */
  private static final long serialVersionUID = 2551625464908430255L;

  private String attributeName;
  private KeyType keyType;


  public KeySchemaElement() {}

  /**
   * @param attributeName the attribute name
   * @param keyType the key type
   */
  public KeySchemaElement(String attributeName, KeyType keyType) {
    this.attributeName = attributeName;
    this.keyType = keyType;
  }

  /**
   * @return the attribute name
   */
  public String getAttributeName() {
    return attributeName;
  }

  /**
   * @return the key type
   */
  public KeyType getKeyType() {
    return keyType;
  }

  /**
   * @param attributeName the attribute name
   */
  public void setAttributeName(String attributeName) {
    this.attributeName = attributeName;
  }

  /**
   * @param keyType the key type
   */
  public void setKeyType(KeyType keyType) {
    this.keyType = keyType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    KeySchemaElement that = (KeySchemaElement) o;
    // keyType is compared with ==, which is enough for enum constants. A HASH and a RANGE element
    // on the same attribute are not equal.
    return Objects.equals(attributeName, that.attributeName) &&
        keyType == that.keyType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(attributeName, keyType);
  }

}
