/*
 * Supplies the selectable table names for any parameter marked with this provider, such as the
 * tableName of listStreams, by asking the injected connection for its tables each time resolve
 * runs.
 */
package org.mule.extension.dynamodb.internal.metadata.provider;

import java.util.Set;

import org.mule.extension.dynamodb.internal.connection.DynamoDBConnection;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.values.ValueBuilder;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

/**
 * Lists the names of the tables available through the connection.
 */
public class TableValueProvider implements ValueProvider {


    @Connection
    DynamoDBConnection connection;

    @Override
    public Set<Value> resolve() throws ValueResolvingException {
        // Each name returned by one listTables call becomes one Value, and none are filtered out.
        return ValueBuilder.getValuesFor(connection.listTables().getTableNames());
    }
}
