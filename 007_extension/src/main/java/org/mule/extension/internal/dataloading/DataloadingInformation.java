/*
 * Unwraps a GraphQL field's output type to find the named type it yields and whether the field
 * returns a list. The result can then be turned into a data loading routing key. At most one list
 * level is peeled, so a type nested in two lists is reported as unsupported.
 */
package org.mule.extension.internal.dataloading;

import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNamedOutputType;
import graphql.schema.GraphQLNonNull;
import graphql.schema.GraphQLOutputType;

import org.mule.extension.internal.routing.DataLoadingRoutingKey;

public class DataloadingInformation {

  private final GraphQLNamedOutputType type;
  private final boolean isList;

  public boolean isSupported() {
    return type != null;
  }

  public boolean isList() {
    return isList;
  }

  public GraphQLNamedOutputType getType() {
    return type;
  }

  public DataLoadingRoutingKey asTypeName() {
    // Gives null when the type is unsupported, so callers must check for it.
    return isSupported() ? new DataLoadingRoutingKey(type.getName()) : null;
  }

  public static DataloadingInformation informationFor(GraphQLOutputType fieldType) {
    return new DataloadingInformation(fieldType);
  }

  private DataloadingInformation(GraphQLOutputType fieldType) {
    Object o = fieldType;
    boolean shouldBeList = false;
    if (o instanceof GraphQLList) {
      o = ((GraphQLList) o).getWrappedType();
      shouldBeList = true;
    }
    if (o instanceof GraphQLNonNull) {
      o = ((GraphQLNonNull) o).getWrappedType();
    }
    // This catches a non-null list such as [User]!, which yields User with isList true. The
    // shouldBeList guard stops a second list level from being peeled.
    if (o instanceof GraphQLList && !shouldBeList) {
      o = ((GraphQLList) o).getWrappedType();
      shouldBeList = true;
    }
    if (o instanceof GraphQLNamedOutputType) {
      this.type = (GraphQLNamedOutputType) o;
      this.isList = shouldBeList;
    } else {
      this.type = null;
      this.isList = false;
    }
  }
}
