/*
 * Holds the user-set VQL text, its named input parameters and the paging sizes for a query, and
 * substitutes parameter values into a query string. resolveQueryParams reads neither field and
 * takes the query and the map as arguments, so a caller passes them in, for example getVql() and
 * getInputParameters().
 */
package org.mule.extension.veevavault.internal.param;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.extension.veevavault.internal.metadata.QueryInputTypeResolver;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Text;

public class QuerySetting {

  /**
   * Valid VQL statement
   */
  @Parameter
  @Text
  @DisplayName("VQL Query")
  @Expression(ExpressionSupport.SUPPORTED)
  @Placement(order = 1)
  protected String vql;


  /**
   * Input parameters substituted into the VQL query for their ":name" placeholders
   */
  @Parameter
  @Content
  @NullSafe
  @Placement(order = 2)
  @TypeResolver(QueryInputTypeResolver.class)
  @Expression(ExpressionSupport.SUPPORTED)
  @Optional(defaultValue = "#[{}]")
  protected Map<String, Object> inputParameters;


  /**
   * Number of records per page
   */
  @Parameter
  @Placement(order = 3)
  @DisplayName("Fetch Size")
  @Optional(defaultValue = "1000")
  protected int fetchSize;


  /**
   * Number of pages with records per batch
   */
  @Parameter
  @Placement(order = 4)
  @DisplayName("Batch Size")
  @Optional(defaultValue = "10")
  protected int batchSize;


  public int getBatchSize() {
    return batchSize;
  }

  public String getVql() {
    return vql;
  }

  public Map<String, Object> getInputParameters() {
    return inputParameters;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  /**
   * Scans the query left to right. Where a ':'-prefixed key starts, it appends that key's escaped
   * value, and it copies every other character. Example: "id = :id" with {id: "a'b"} gives "id =
   * a\'b", with no quotes added around the value. A colon that no key follows is copied unchanged.
   */
  public String resolveQueryParams(String vquery, Map<String, Object> inputParameters) {


    StringBuilder originalVql = new StringBuilder();
    List<Map.Entry<String, Object>> entries = new ArrayList<>(inputParameters.entrySet());
    // Sorts longest keys first so that ":id2" is read as key id2, not as key id followed by "2".
    // Two distinct keys of equal length can never both match at one position.
    entries.sort((a, b) -> b.getKey().length() - a.getKey().length());
    // One pass over the query, so that a value put in is not searched again for placeholders.
    for (int i = 0; i < vquery.length(); i++) {
      Map.Entry<String, Object> match = null;
      for (Map.Entry<String, Object> entry : entries) {
        if (vquery.startsWith(":" + entry.getKey(), i)) {
          match = entry;
          break;
        }
      }
      if (match == null) {
        originalVql.append(vquery.charAt(i));
      } else {
        // Casts the value to String, so a non-String value throws ClassCastException and a null
        // value throws NullPointerException inside escapeVqlValue.
        originalVql.append(escapeVqlValue((String) match.getValue()));
        // i sits on the colon, so adding the key length moves it to the key's last character, and
        // the loop's i++ then steps past it.
        i += match.getKey().length();
      }
    }
    return originalVql.toString();
  }

  private static String escapeVqlValue(String value) {
    // Doubles backslashes first so that the backslashes added before quotes are not doubled again.
    // For example, it's becomes it\'s.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
  }
}
