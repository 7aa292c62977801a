/*
 * Builds the metadata key tree for an OData service: each HTTP method key a subclass supplies
 * gets, as children, one key per entity set and one per navigation binding path, read from the
 * service's entity data model. A configuration must be present, or resolution fails with an
 * invalid-configuration code.
 */
package org.mule.extension.internal.datasense;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmNavigationPropertyBinding;
import org.mule.extension.internal.ODataConfig;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;

public abstract class BaseKeyResolver implements TypeKeysResolver {

  protected static final String SLASH_DELIMITER = "/";

  @Override
  public Set<MetadataKey> getKeys(MetadataContext metadataContext) throws MetadataResolvingException {

    Set<MetadataKey> keys = new HashSet<>();

    ODataConfig config = (ODataConfig) metadataContext.getConfig()
        .orElseThrow(() -> new MetadataResolvingException("Invalid Configuration", FailureCode.INVALID_CONFIGURATION));

    Edm edm = config.getHandler().getEdm();
    List<EdmEntitySet> entitySets = edm.getEntityContainer().getEntitySets();

    List<MetadataKeyBuilder> httpMethodKeys = getHttpMethodKeys();
    List<MetadataKeyBuilder> navigationPathMetadataKeys = getNavigationPathMetadataKeys(entitySets);

    // The same child builders are attached under every method key, so each method offers the
    // identical path list.
    for (MetadataKeyBuilder httpMethodKey : httpMethodKeys) {
      navigationPathMetadataKeys.forEach(key -> httpMethodKey.withChild(key));
    }

    // Only the method keys are built and returned; their path keys come along as children.
    httpMethodKeys.stream().map(MetadataKeyBuilder::build).forEach(keys::add);

    return keys;
  }

  protected abstract List<MetadataKeyBuilder> getHttpMethodKeys();

  private List<MetadataKeyBuilder> getNavigationPathMetadataKeys(List<EdmEntitySet> entitySets) {
    List<MetadataKeyBuilder> navigationPathKeys = new ArrayList<>();
    for (EdmEntitySet entitySet : entitySets) {
      String entitySetName = entitySet.getName();
      // Each entity set adds its own key first, then one key per navigation binding; for example,
      // set Orders with binding Customer yields /Orders then /Orders/Customer.
      navigationPathKeys.add(MetadataKeyBuilder.newKey(SLASH_DELIMITER + entitySetName));
      for (EdmNavigationPropertyBinding navPropertyBinding : entitySet.getNavigationPropertyBindings()) {
        navigationPathKeys.add(MetadataKeyBuilder.newKey(SLASH_DELIMITER + entitySet.getName() + SLASH_DELIMITER
            + navPropertyBinding.getPath()));
      }
    }
    return navigationPathKeys;
  }
}
