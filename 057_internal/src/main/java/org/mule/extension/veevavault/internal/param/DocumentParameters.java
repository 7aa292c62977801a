package org.mule.extension.veevavault.internal.param;

import java.util.List;

import org.mule.extension.veevavault.internal.valueprovider.DocumentClassificationValueProvider;
import org.mule.extension.veevavault.internal.valueprovider.DocumentSubTypeValueProvider;
import org.mule.extension.veevavault.internal.valueprovider.DocumentTypesValueProvider;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.values.OfValues;

/**
 * Filters and paging used to build a document VQL query. Every filter is optional with no default,
 * so an unset filter comes back as null from its getter.
 */
public class DocumentParameters {

  /**
   * Filter document query results by a optional document type.
   */
  @Parameter
  @Summary("Optional, select document type from the list. " +
      " If not selected all the queryable columns should be retrieved using the API GET /api/{version}/metadata/objects/documents/properties.")
  @DisplayName("Type")
  @Expression(ExpressionSupport.SUPPORTED)
  @Placement(order = 1)
  @Optional
  @OfValues(DocumentTypesValueProvider.class)
  String type;

  /**
   * Filter document query results by a optional document subtype.
   */
  @Parameter
  @Summary("Optional, select document subtype from the list")
  @DisplayName("SubType")
  @Placement(order = 2)
  @Optional
  @Expression(ExpressionSupport.SUPPORTED)
  @OfValues(DocumentSubTypeValueProvider.class)
  String subtype;


  /**
   * Filter document query results by a optional document classification.
   */
  @Parameter
  @Summary("Optional, select document classification from the list")
  @DisplayName("Classification")
  @Placement(order = 3)
  @Optional
  @Expression(ExpressionSupport.SUPPORTED)
  @OfValues(DocumentClassificationValueProvider.class)
  String classification;

  /**
   * List of properties to include in the constructed VQL and to retrieve in query results
   */
  @Parameter
  @Summary("Optional, document fields list that need to include in dynamic VQL query.")
  @DisplayName("Document Properties")
  @Expression(ExpressionSupport.SUPPORTED)
  @Placement(order = 4)
  @Optional
  @NullSafe
  List<String> documentProperties;

  /**
   * Filter document query results by a optional VQL where clause.
   */
  @Parameter
  @Summary("Optional, provide VQL Where Clause expression without using 'WHERE' ")
  @DisplayName("WHERE Clause")
  @Expression(ExpressionSupport.SUPPORTED)
  @Placement(order = 5)
  @Optional
  @Example("classification__v = 'study_set_up_worksheet__c'")
  String whereClause;

  /**
   * Return specified number of document query results per page
   */
  @Parameter
  @Summary("Provide number of limit or records per page. Default is 1000")
  @Placement(order = 6)
  @Optional(defaultValue = "1000")
  int fetchSize;

  /**
   * Number of pages with records per batch
   */
  @Parameter
  @Summary("Provide number of pages per batch. Default is 10")
  @Placement(order = 7)
  @Optional(defaultValue = "10")
  int batchSize;

  /**
   * Type, subtype and classification are picked from value providers, but expressions are
   * supported, so any string can arrive here.
   */
  public String getType() {
    return type;
  }

  public String getSubtype() {
    return subtype;
  }

  public String getClassification() {
    return classification;
  }

  /**
   * Holds only the condition. The text must not start with the WHERE keyword.
   */
  public String getWhereClause() {
    return whereClause;
  }

  /**
   * Like QuerySetting.inputParameters this list is NullSafe, so an unset value arrives empty
   * rather than null.
   */
  public List<String> getDocumentProperties() {
    return documentProperties;
  }

  public int getFetchSize() {
    return fetchSize;
  }

  /**
   * Pages per batch. With the defaults a batch spans 10 x 1000 = 10000 records.
   */
  public int getBatchSize() {
    return batchSize;
  }
}
