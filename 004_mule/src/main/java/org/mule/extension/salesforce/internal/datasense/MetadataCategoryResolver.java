/*
 * Describes Salesforce Metadata API entities by reflecting on Java classes rather than calling the
 * org. getKeys offers the constants of org.mule.modules.salesforce.MetadataType whose entity class
 * extends the SOAP Metadata class. The input and output resolvers both take the text after the
 * key's last dot and look up the enum constant with that name. They then load its entity class
 * through a JavaTypeLoader. No connection or shared state is involved.
 */
package org.mule.extension.salesforce.internal.datasense;

import com.sforce.soap.metadata.Metadata;

import java.util.HashSet;
import java.util.Set;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public class MetadataCategoryResolver
    implements
    InputTypeResolver<String>,
    TypeKeysResolver,
    OutputTypeResolver<String> {

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    final String keyId = metadataKey;
    // With no dot, lastIndexOf returns -1 and the start becomes 0, so "x.y.Z" gives "Z" while "Z"
    // stays as it is. A null key throws NullPointerException here.
    final String metadataTypeName = keyId.substring(keyId.lastIndexOf(".") + 1);

    return computeMetadataTypeFromPojo(metadataTypeName);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException, ConnectionException {
    final Set<MetadataKey> result = new HashSet<>();

    for (org.mule.modules.salesforce.MetadataType metadataEntity : org.mule.modules.salesforce.MetadataType.values()) {
      // Constants whose entity class is not a Metadata subtype are skipped, so they never appear
      // as keys.
      if (Metadata.class.isAssignableFrom(metadataEntity.getMetadataEntityClass())) {
        // The display name appends the constant name in parentheses, while the key id is the bare
        // constant name that valueOf can later resolve.
        final String displayName = metadataEntity.getDisplayName() + " (" + metadataEntity.name() + ")";
        final String metadataKeyId = metadataEntity.name();
        result.add(MetadataKeyBuilder.newKey(metadataKeyId).withDisplayName(displayName).build());
      }
    }

    return result;
  }

  @Override
  public String getResolverName() {
    return MetadataCategoryResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    final String keyId = metadataKey;
    // Same last-dot rule as getOutputType, so input and output resolve a key to the same entity
    // class.
    final String metadataTypeName = keyId.substring(keyId.lastIndexOf(".") + 1);

    return computeMetadataTypeFromPojo(metadataTypeName);
  }

  public String getCategoryName() {
    return "MetadataCategory";
  }

  private MetadataType computeMetadataTypeFromPojo(String metadataTypeName) {
    // Loads types through this class's own class loader, so the entity classes must be visible to
    // it.
    JavaTypeLoader typeLoader = new JavaTypeLoader(this.getClass().getClassLoader());
    // valueOf throws IllegalArgumentException when no constant has exactly that name, so keys must
    // match the enum names case for case.
    return typeLoader.load(org.mule.modules.salesforce.MetadataType.valueOf(metadataTypeName).getMetadataEntityClass());
  }
}
