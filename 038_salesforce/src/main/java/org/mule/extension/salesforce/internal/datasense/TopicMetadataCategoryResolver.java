/*
 * Resolves push-topic output types by reusing the native SOQL resolver. getOutputType looks up the
 * stored query of the named PushTopic and hands that query text to the superclass as its key, so
 * the type matches the SOQL query behind the topic. Before the lookup, any '?' suffix is cut from
 * the key and the remaining name is escaped for the quoted literal. getKeys lists every PushTopic
 * name as a key.
 */
package org.mule.extension.salesforce.internal.datasense;

import com.sforce.soap.partner.sobject.SObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.internal.datasense.util.MetadataUtil;
import org.mule.extension.salesforce.internal.service.SearchService;
import org.mule.extension.salesforce.internal.service.SearchServiceImpl;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

/**
 * Inherits the SOQL output resolution that getOutputType calls with the topic's query text.
 */
public class TopicMetadataCategoryResolver extends NativeSOQLMetadataCategoryResolver
    implements TypeKeysResolver, OutputTypeResolver<String> {

  /**
   * The %s sits inside single quotes and is filled with the trimmed, escaped topic name.
   */
  private static final String SELECT_QUERY_BY_NAME = "SELECT Query FROM PushTopic WHERE Name='%s'";
  /**
   * Query is selected, but getKeys reads only Name.
   */
  private static final String SELECT_ALL_PUSH_TOPICS = "SELECT Name, Query from PushTopic";

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    SearchService searchService = new SearchServiceImpl(null, MetadataUtil.extractConnection(metadataContext));
    SObject[] queryResults;
    try {
      // For key AccountUpdates?x=1 the filter is dropped first, giving WHERE
      // Name='AccountUpdates'; a name like O'Hara becomes Name='O\'Hara'.
      queryResults = searchService.nonPaginatedQuery(String.format(SELECT_QUERY_BY_NAME,
                                                                   escapeSoqlLiteral(removeFilterFromTopicName(metadataKey))),
                                                     new HashMap<>(), new HashMap<>());
    } catch (com.sforce.ws.ConnectionException e) {
      throw new MetadataResolvingException("Unable to resolve metadata for: " + metadataKey, FailureCode.CONNECTION_FAILURE, e);
    }
    List<Map<String, Object>> topicQueries = SalesforceUtils.convertSObjectsToListOfMap(queryResults);
    // Only the first matching row is used. An empty result means no topic has that name.
    if (topicQueries.isEmpty()) {
      throw new MetadataResolvingException("No PushTopic found for: " + metadataKey, FailureCode.INVALID_METADATA_KEY);
    }
    // The Query value must be present on the matched row.
    String query = topicQueries.get(0).get("Query").toString();
    // The topic's SOQL text, not the topic name, becomes the key for the inherited resolution.
    return super.getOutputType(metadataContext, query);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    SearchService searchService = new SearchServiceImpl(null, MetadataUtil.extractConnection(metadataContext));
    SObject[] queryResults;
    try {
      queryResults = searchService.nonPaginatedQuery(SELECT_ALL_PUSH_TOPICS, new HashMap<>(), new HashMap<>());
    } catch (com.sforce.ws.ConnectionException e) {
      throw new MetadataResolvingException("Unable to retrieve keys!", FailureCode.CONNECTION_FAILURE, e);
    }
    List<Map<String, Object>> pushTopics = SalesforceUtils.convertSObjectsToListOfMap(queryResults);
    // Keys carry no display name; duplicate names collapse into one key in the set.
    return pushTopics.stream()
        .map(pushTopic -> MetadataKeyBuilder.newKey(pushTopic.get("Name").toString())
            .build())
        .collect(Collectors.toSet());
  }

  @Override
  public String getResolverName() {
    return TopicMetadataCategoryResolver.class.getSimpleName();
  }

  @Override
  public String getCategoryName() {
    return "TopicMetadataCategoryResolver";
  }

  // Drops any "?..." filter suffix from the topic name
  private String removeFilterFromTopicName(String topicName) {
    // Cuts at the first '?': a?b?c gives a, ?x gives an empty name, and a name without '?' is
    // returned unchanged.
    return topicName.contains("?") ? topicName.substring(0, topicName.indexOf("?")) : topicName;
  }

  // Escapes backslashes and single quotes for use inside a quoted SOQL string literal
  private String escapeSoqlLiteral(String value) {
    // Backslashes are doubled before quotes are escaped; the reverse order would double the
    // backslash just added for each quote, turning O'Hara into O\\'Hara.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }
}
