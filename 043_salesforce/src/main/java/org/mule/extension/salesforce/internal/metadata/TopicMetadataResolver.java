/*
 * Resolves the output type of a PushTopic by looking up the SOQL query stored on that topic and
 * handing it to the inherited native SOQL resolver. Keys are the names of all PushTopics, read in
 * one query. A key may carry a "?" suffix, which is cut off before the lookup. An unknown topic
 * name ends in a MetadataResolvingException with an invalid-key failure code.
 */
package org.mule.extension.salesforce.internal.metadata;

import com.sforce.soap.partner.sobject.SObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.extension.salesforce.internal.service.CoreService;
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

public class TopicMetadataResolver extends NativeSOQLMetadataResolver implements TypeKeysResolver, OutputTypeResolver<String> {

  private static final String SELECT_QUERY_BY_NAME = "SELECT Query FROM PushTopic WHERE Name='%s'";
  private static final String SELECT_ALL_PUSH_TOPICS = "SELECT Name, Query from PushTopic";

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey) throws MetadataResolvingException, ConnectionException {
    CoreService coreService = MetadataUtil.extractConnection(metadataContext).getCoreService();
    // Escape the topic name so it stays inside the SOQL string literal
    String topicName = removeFilterFromTopicName(metadataKey).replace("\\", "\\\\").replace("'", "\\'");
    // The lookup is a single non-paginated query by exact name with empty header maps.
    SObject[] queryResults = coreService.nonPaginatedQuery(String.format(SELECT_QUERY_BY_NAME, topicName), new HashMap<>(), new HashMap<>(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
    List<Map<String, Object>> topicQueries = SalesforceUtils.convertSObjectsToListOfMap(queryResults);
    // With several matches the first is used; no match means no topic has that name.
    if (topicQueries.isEmpty()) {
      throw new MetadataResolvingException("No PushTopic found for: " + metadataKey, FailureCode.INVALID_METADATA_KEY);
    }
    // Only the stored Query text of the matched topic is used; its other fields are ignored.
    String query = topicQueries.get(0).get("Query").toString();
    // The stored query goes through the native SOQL resolver, so the event type matches what that
    // SOQL query would return.
    return super.getOutputType(metadataContext, query);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    CoreService coreService = MetadataUtil.extractConnection(metadataContext).getCoreService();
    SObject[] queryResults = coreService.nonPaginatedQuery(SELECT_ALL_PUSH_TOPICS, new HashMap<>(), new HashMap<>(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
    List<Map<String, Object>> pushTopics = SalesforceUtils.convertSObjectsToListOfMap(queryResults);
    // Keys carry only the topic Name, with no display name, so the key id is shown as is.
    return pushTopics.stream()
        .map(pushTopic -> MetadataKeyBuilder.newKey(pushTopic.get("Name").toString()).build())
        .collect(Collectors.toSet());
  }

  @Override
  public String getResolverName() {
    return TopicMetadataResolver.class.getSimpleName();
  }

  @Override
  public String getCategoryName() {
    return "TopicMetadataResolver";
  }

  private String removeFilterFromTopicName(String topicName) {
    // Everything from the first "?" on is dropped, so "Accounts?replay=-1" becomes "Accounts"; a
    // name with no "?" is returned unchanged, and a leading "?" leaves an empty name.
    return topicName.contains("?") ? topicName.substring(0, topicName.indexOf('?')) : topicName;
  }
}
