/*
 * Resolves a two-level upsert key and the input and output types for it. getKeys lists each object
 * type from a global describe as a top-level key. resolveChilds describes the chosen object type
 * and offers each field flagged as an id lookup as a child key. getInputMetadata builds the input
 * type from the key's object type with its external id field required, while getOutputType ignores
 * the key and loads SimpleUpsertResult. Every connected call pulls the connection from the
 * metadata context and talks to its metadata service directly.
 */
package org.mule.extension.salesforce.internal.metadata.citizen;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.mule.extension.salesforce.api.UpsertCitizenMetadataKey;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.SalesforceConnection;
import org.mule.extension.salesforce.internal.metadata.util.MetadataUtil;
import org.mule.extension.salesforce.internal.operation.citizen.SimpleUpsertResult;
import org.mule.extension.salesforce.internal.service.MetadataService;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.PartialTypeKeysResolver;

/**
 * Input/Output metadata resolver for upsert, with the external id field required
 *
 */
public class UpsertSObjectMetadataResolver
    implements InputTypeResolver<UpsertCitizenMetadataKey>, PartialTypeKeysResolver<UpsertCitizenMetadataKey>,
    OutputTypeResolver<UpsertCitizenMetadataKey> {

  /**
   * Differs from the SObjectMetadataCategory string used by the other SObject resolvers, so upsert
   * keys live in a category of their own.
   */
  public static final String SOBJECT_METADATA_CATEGORY_UPSERT = "SObjectMetadataCategoryUpsert";

  /**
   * Returns the category of {@link InputTypeResolver} to be used
   */
  @Override
  public String getCategoryName() {
    return SOBJECT_METADATA_CATEGORY_UPSERT;
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext)
      throws MetadataResolvingException, ConnectionException {
    // A global describe lists every object type of the org; it is called with an empty map and a
    // ReadTimeoutParams of 0 seconds.
    SalesforceConnection salesforceConnection = MetadataUtil.extractConnection(metadataContext);
    MetadataService metadataService = salesforceConnection.getMetadataService();
    DescribeGlobalResult describeGlobalResult =
        metadataService.describeGlobal(Collections.emptyMap(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
    List<DescribeGlobalResult.DescribeGlobalSObjectResult> sobjects = describeGlobalResult.getSobjects();
    // Stays as the empty set when the describe returns a null object list, so that case yields no
    // keys rather than an exception.
    Set<MetadataKey> metadataKeys = Collections.emptySet();
    if (sobjects != null) {
      // Keys are sorted by label, then by API name, so objects sharing a label are all kept.
      Comparator<MetadataKey> byDisplayName = Comparator
          .<MetadataKey, String>comparing(MetadataKey::getDisplayName, Comparator.nullsFirst(Comparator.naturalOrder()))
          .thenComparing(MetadataKey::getId);
      // A TreeSet drops any key that compares equal to one already held, so only keys with both
      // the same label and the same name collapse; null labels sort before all others.
      Supplier<TreeSet<MetadataKey>> metadataKeySupplier = () -> new TreeSet<>(byDisplayName);
      // Each key's id is the object's API name and its display name is the object's label.
      metadataKeys = sobjects.stream()
          .map(sobject -> MetadataKeyBuilder.newKey(sobject.getName()).withDisplayName(sobject.getLabel()).build())
          .collect(Collectors.toCollection(metadataKeySupplier));
    }

    return metadataKeys;
  }

  @Override
  public MetadataKey resolveChilds(MetadataContext context, UpsertCitizenMetadataKey key)
      throws MetadataResolvingException, ConnectionException {
    SalesforceConnection salesforceConnection = MetadataUtil.extractConnection(context);
    MetadataService metadataService = salesforceConnection.getMetadataService();
    // The top-level key reuses the object type for both id and display name, because the partial
    // key carries no label.
    MetadataKeyBuilder topLevelBuilder = MetadataKeyBuilder.newKey(key.getObjectType()).withDisplayName(key.getObjectType());
    // Describes the single chosen object with the same empty map and zero-second timeout as
    // getKeys.
    DescribeSObjectResult describeSObjectResult =
        metadataService.describeSObject(key.getObjectType(), Collections.emptyMap(), new ReadTimeoutParams(0, TimeUnit.SECONDS));
    // Only fields whose isIdLookup is true become children, each with the field name as id and its
    // label as display name; an object with none yields a top-level key with no children.
    describeSObjectResult.getFields().stream()
        .filter(DescribeSObjectResult.Field::isIdLookup)
        .forEach(field -> topLevelBuilder
            .withChild(MetadataKeyBuilder.newKey(field.getName()).withDisplayName(field.getLabel()).build()));

    return topLevelBuilder.build();
  }

  /**
   * Returns the resolver name of {@link InputTypeResolver} to be used
   */
  @Override
  public String getResolverName() {
    return getClass().getName();
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, UpsertCitizenMetadataKey key) {
    return context.getTypeLoader().load(SimpleUpsertResult.class);
  }

  /**
   * Uses the object type and external id field name of the key to build the input metadata
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, UpsertCitizenMetadataKey upsertCitizenMetadataKey)
      throws MetadataResolvingException, ConnectionException {
    // The external id field name from the key is what is marked required, whereas
    // SObjectWithRequiredIdMetadataResolver always passes the fixed "Id".
    return MetadataUtil.buildInputMetadataWithRequiredIdForSObject(metadataContext, upsertCitizenMetadataKey.getObjectType(),
                                                                   upsertCitizenMetadataKey.getExternalIdFieldName());
  }
}
