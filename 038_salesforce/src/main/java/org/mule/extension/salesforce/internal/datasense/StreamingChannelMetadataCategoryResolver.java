/*
 * Supplies the event type for Salesforce streaming channels and lists the channels as keys.
 * getOutputType returns one fixed JSON object type for every key: a data object holding a payload
 * string and an event with createdDate and replayId, next to a channel string. getKeys runs one
 * StreamingChannel query through a SearchServiceImpl on the context's connection and turns each
 * row's Name into a key.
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
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class StreamingChannelMetadataCategoryResolver implements OutputTypeResolver<String>, TypeKeysResolver {

  /**
   * Description is selected, but only Name is read when building keys.
   */
  private static final String KEYS_QUERY = "SELECT Name, Description FROM StreamingChannel";

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey) {
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(MetadataFormat.JSON);
    ObjectTypeBuilder dynamicObjectBuilder = typeBuilder.objectType();
    ObjectTypeBuilder data = typeBuilder.objectType();
    data.addField().key("payload").value().stringType();
    ObjectTypeBuilder event = typeBuilder.objectType();
    // createdDate is typed as date-time and replayId as a number, both nested under data.event.
    event.addField().key("createdDate").value().dateTimeType();
    event.addField().key("replayId").value().numberType();
    data.addField().key("event").value(event);
    dynamicObjectBuilder.addField().key("data").value(data);
    dynamicObjectBuilder.addField().key("channel").value().stringType();
    return dynamicObjectBuilder.build();
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException {
    SearchService searchService = new SearchServiceImpl(null, MetadataUtil.extractConnection(context));
    SObject[] queryResults;
    try {
      // Unpaginated query with empty maps; a connection failure is reported as CONNECTION_FAILURE.
      queryResults = searchService.nonPaginatedQuery(KEYS_QUERY, new HashMap<>(), new HashMap<>());
    } catch (com.sforce.ws.ConnectionException e) {
      throw new MetadataResolvingException("Unable to retrieve keys!", FailureCode.CONNECTION_FAILURE, e);
    }
    List<Map<String, Object>> streamingChannels = SalesforceUtils.convertSObjectsToListOfMap(queryResults);
    // Name serves as both key id and display name and must be present on each row; duplicate names
    // collapse into one key in the set.
    return streamingChannels.stream()
        .map(pushTopic -> MetadataKeyBuilder.newKey(pushTopic.get("Name").toString())
            .withDisplayName(pushTopic.get("Name").toString())
            .build())
        .collect(Collectors.toSet());
  }

  @Override
  public String getResolverName() {
    return StreamingChannelMetadataCategoryResolver.class.getSimpleName();
  }

  @Override
  public String getCategoryName() {
    return "StreamingChannelMetadataCategory";
  }

}
