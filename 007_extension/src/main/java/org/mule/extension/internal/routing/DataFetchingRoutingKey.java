/*
 * Identifies a Data Fetcher flow by object type and field name; GraphQLWiringFactory builds one
 * for each schema field and asks the registry whether a flow exists for it, so lookups depend on
 * equals and hashCode comparing both names.
 */
package org.mule.extension.internal.routing;

import java.io.InputStream;
import java.util.Objects;

import org.mule.extension.api.datafetching.DataFetcherAttributes;
import org.mule.extension.internal.apikit.RoutingKey;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyPart;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Routes one field of one object type (for example {@code Query.books}) to the flow of a Data Fetcher.
 */
public class DataFetchingRoutingKey implements RoutingKey<InputStream, DataFetcherAttributes, TypedValue<Object>> {

  /**
   * The two metadata key parts together form the key, type name first and field name second.
   */
  @Parameter
  @MetadataKeyPart(order = 1)
  @DisplayName("Object Type Name")
  private String objectTypeName;

  @Parameter
  @MetadataKeyPart(order = 2)
  @DisplayName("Field Name")
  private String fieldName;

  public DataFetchingRoutingKey() {}

  public DataFetchingRoutingKey(String objectTypeName, String fieldName) {
    this.objectTypeName = objectTypeName;
    this.fieldName = fieldName;
  }

  public String getObjectTypeName() {
    return objectTypeName;
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  public boolean equals(Object o) {
    // Either name may be null; Objects.equals treats two nulls as equal.
    return o instanceof DataFetchingRoutingKey && Objects.equals(objectTypeName, ((DataFetchingRoutingKey) o).objectTypeName)
        && Objects.equals(fieldName, ((DataFetchingRoutingKey) o).fieldName);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal keys hash alike in the registry.
    return Objects.hash(objectTypeName, fieldName);
  }

  @Override
  public String toString() {
    // Prints as type and field joined by a dot, for example Query.books.
    return objectTypeName + "." + fieldName;
  }
}
