/*
 * Supplies keys and types for Metadata API operations from the fixed MetadataType enum, without
 * contacting Salesforce. The context argument is never read. Keys are the enum constants whose
 * entity class is a subclass of Metadata. Input and output both resolve to the same Java type,
 * loaded from the entity class of the constant named by the key.
 */
package org.mule.extension.salesforce.internal.metadata;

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

/**
 * This metadata resolver is used to get the metadata keys for Metadata APIs based on the given user object. It fetches the
 * corresponding pojo type through the {@link org.mule.extension.salesforce.internal.service.soap.MetadataType} class
 * "getMetadataEntityClass" method.
 *
 */
public class MetadataResolver implements InputTypeResolver<String>, TypeKeysResolver, OutputTypeResolver<String> {

  @Override
  public MetadataType getOutputType(MetadataContext metadataContext, String metadataKey) {
    return getMetadataType(metadataKey);
  }

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) {
    Set<MetadataKey> results = new HashSet<>();
    for (org.mule.extension.salesforce.internal.service.soap.MetadataType metadataEntity : org.mule.extension.salesforce.internal.service.soap.MetadataType
        .values()) {
      // Keep only the entities whose class is a Metadata subclass
      if (Metadata.class.isAssignableFrom(metadataEntity
          .getMetadataEntityClass())) {
        // A constant X whose display name is "Y" appears as "Y (X)", while the key id stays the
        // bare constant name that valueOf later accepts.
        String displayName = metadataEntity.getDisplayName() + " (" + metadataEntity.name() + ")";
        String metadataKeyId = metadataEntity.name();
        results.add(MetadataKeyBuilder.newKey(metadataKeyId).withDisplayName(displayName).build());
      }
    }
    return results;
  }

  @Override
  public String getResolverName() {
    return MetadataResolver.class.getName();
  }

  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, String metadataKey)
      throws MetadataResolvingException, ConnectionException {
    return getMetadataType(metadataKey);
  }

  private MetadataType getMetadataType(String metadataKey) {
    // Keeps only the text after the last dot, so "a.b.C" becomes "C". A key with no dot is kept
    // whole, because lastIndexOf returns -1.
    String metadataTypeName = metadataKey.substring(metadataKey.lastIndexOf('.') + 1);
    return computeMetadataTypeFromPojo(metadataTypeName);
  }

  @Override
  public String getCategoryName() {
    return "MetadataCategory";
  }

  /**
   * valueOf throws IllegalArgumentException for a name that matches no constant. This method does
   * not wrap it.
   */
  private MetadataType computeMetadataTypeFromPojo(String metadataTypeName) {
    // A new loader is created on each call, using this class's class loader so that the entity
    // classes are resolvable.
    JavaTypeLoader typeLoader = new JavaTypeLoader(this.getClass().getClassLoader());
    return typeLoader
        .load(org.mule.extension.salesforce.internal.service.soap.MetadataType.valueOf(metadataTypeName)
            .getMetadataEntityClass());
  }

}
