/*
 * Keeps one shared instance of each query command, keyed by its class and created once when this
 * class loads.
 */
package org.mule.extension.salesforce.internal.operation.util.cmd.query;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryAllCmd;
import org.mule.extension.salesforce.internal.operation.util.cmd.query.impl.QueryCmd;

public class QueryCmdFactory {

  private static Map<Class, IQueryCmd> cmdsCollection;

  static {
    cmdsCollection = new HashMap<>();
    cmdsCollection.put(QueryCmd.class, new QueryCmd());
    cmdsCollection.put(QueryAllCmd.class, new QueryAllCmd());
  }

  public static IQueryCmd getCmd(Class clazz) {
    // Returns null for any class other than the two registered above, and the same instance on
    // every call, so every caller shares it.
    return cmdsCollection.get(clazz);
  }
}
