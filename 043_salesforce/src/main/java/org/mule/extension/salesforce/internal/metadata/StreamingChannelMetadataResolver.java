/*
 * Provides keys and a fixed output type for streaming channel events. Keys come from one query
 * that lists every StreamingChannel record, and each record's Name is used as both the key id and
 * its display name. The output type does not depend on the chosen channel. It is a JSON object
 * with a "data" part holding a string payload and event details, plus the channel name.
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
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class StreamingChannelMetadataResolver implements OutputTypeResolver<String>, TypeKeysResolver {

  private static final String KEYS_QUERY = "SELECT Name, Description FROM StreamingChannel";

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey) {
    // The type is declared in JSON format, unlike the Java-format builders used by the SOSL
    // resolver.
    BaseTypeBuilder typeBuilder = new BaseTypeBuilder(MetadataFormat.JSON);

    ObjectTypeBuilder dynamicObjectBuilder = typeBuilder.objectType();

    ObjectTypeBuilder data = typeBuilder.objectType();
    data.addField().key("payload").value().stringType();
    ObjectTypeBuilder event = typeBuilder.objectType();
    // The event part holds only the creation time and the replay id; "payload" is typed as a plain
    // string, so its contents are not typed further.
    event.addField().key("createdDate").value().dateTimeType();
    event.addField().key("replayId").value().numberType();
    data.addField().key("event").value(event);
    dynamicObjectBuilder.addField().key("data").value(data);

    dynamicObjectBuilder.addField().key("channel").value().stringType();

    return dynamicObjectBuilder.build();
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException {
    CoreService coreService = MetadataUtil.extractConnection(context).getCoreService();
    // The whole StreamingChannel list is fetched in a single non-paginated query with empty header
    // maps.
    SObject[] queryResults = coreService.nonPaginatedQuery(KEYS_QUERY, new HashMap<>(), new HashMap<>(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
    List<Map<String, Object>> streamingChannels = SalesforceUtils.convertSObjectsToListOfMap(queryResults);
    // Name is both the key id and the display name; a row whose Name is missing would make
    // toString throw a NullPointerException and fail the whole key listing.
    return streamingChannels.stream()
        .map(pushTopic -> MetadataKeyBuilder.newKey(pushTopic.get("Name").toString()).withDisplayName(pushTopic.get("Name").toString()).build())
        .collect(Collectors.toSet());
  }

  @Override
  public String getResolverName() {
    return StreamingChannelMetadataResolver.class.getSimpleName();
  }

  @Override
  public String getCategoryName() {
    return "StreamingChannelMetadataCategory";
  }
}
