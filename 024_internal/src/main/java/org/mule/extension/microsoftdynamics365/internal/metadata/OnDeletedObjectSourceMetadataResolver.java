/*
 * Supplies metadata for a source that reports deleted records. Keys are entity logical names whose
 * definitions have change tracking enabled. The output type is the same fixed JSON object with
 * string "id" and "reason" fields for every key.
 */
package org.mule.extension.microsoftdynamics365.internal.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.extension.microsoftdynamics365.internal.connection.Dynamics365Connection;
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

public class OnDeletedObjectSourceMetadataResolver extends AbstractEntityMetadataResolver
    implements TypeKeysResolver, OutputTypeResolver<String> {

  @Override
  public String getResolverName() {
    return OnDeletedObjectSourceMetadataResolver.class.getName();
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    // A missing connection fails with CONNECTION_FAILURE.
    Dynamics365Connection connection = metadataContext.<Dynamics365Connection>getConnection()
        .orElseThrow(() -> new MetadataResolvingException("No connection available", FailureCode.CONNECTION_FAILURE));

    // Entity definitions are requested with the ChangeTrackingEnabled field, and the "value" entry
    // holds one map per entity.
    List<LinkedHashMap<String, Object>> entityDefinitions =
        (List<LinkedHashMap<String, Object>>) connection.getLogicalNames("ChangeTrackingEnabled").get("value");

    // A response without "value" yields an empty key set instead of failing.
    return Optional.ofNullable(entityDefinitions)
        .orElseGet(ArrayList::new).stream()
        .filter(entry -> entry.get("ChangeTrackingEnabled").equals(true))
        .map(entry -> MetadataKeyBuilder.newKey((String) entry.get("LogicalName"))
            .withDisplayName((String) entry.get("LogicalName")).build())
        .collect(Collectors.toSet());
  }

  @Override
  public MetadataType getOutputType(MetadataContext context, String key) {
    // The key is ignored, so every entity gets the same two-field shape.
    final ObjectTypeBuilder output = BaseTypeBuilder.create(MetadataFormat.JSON).objectType().id("deletedObject");
    output.addField().key("id").value().stringType();
    output.addField().key("reason").value().stringType();
    return output.build();
  }

  @Override
  public String getCategoryName() {
    return "OnDeletedObjectSourceMetadataResolver";
  }
}
