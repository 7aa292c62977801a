/*
 * Validates metadata keys and maps a key's navigation path to an entity set in the service's Edm,
 * from which subclasses build entity or entity collection types. A valid key carries a method and
 * a non-blank path starting with '/'. The path's first segment names an entity set in the entity
 * container. Each later segment is resolved by following the navigation property bindings of the
 * current set to their target set. A path that resolves to no set yields null from the lookup,
 * which getEntityMetadataProvider turns into an invalid-key failure.
 */
package org.mule.extension.internal.datasense;

import org.apache.commons.lang3.StringUtils;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmEntityContainer;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmNavigationPropertyBinding;
import org.mule.extension.api.constants.HttpMethod;
import org.mule.extension.internal.ODataConfig;
import org.mule.extension.internal.datasense.provider.CollectionTypeMetadataProvider;
import org.mule.extension.internal.datasense.provider.MetadataProvider;
import org.mule.extension.internal.datasense.provider.StructuredTypeMetadataProvider;
import org.mule.extension.internal.routing.ConfigurationRoutingKey;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;

/**
 * Base entity resolver. This should be extended by both the input and the output entity resolver at a Run-time configuration
 * aware level.
 *
 */
public abstract class EntityResolver {

  private static final String SLASH_DELIMITER = "/";

  /**
   * All failures use INVALID_METADATA_KEY, so callers see one failure code for any malformed key.
   */
  protected void validateProvidedKey(ConfigurationRoutingKey configurationRoutingKey) throws MetadataResolvingException {
    if (configurationRoutingKey == null) {
      throw new MetadataResolvingException("Invalid Key provided.", FailureCode.INVALID_METADATA_KEY);
    }

    validateMethod(configurationRoutingKey.getMethod());
    validatePath(configurationRoutingKey.getPath());
  }

  protected void validateMethod(HttpMethod method) throws MetadataResolvingException {
    if (method == null) {
      throw new MetadataResolvingException("Invalid Method provided.", FailureCode.INVALID_METADATA_KEY);
    }
  }

  /**
   * For example, "Customers" fails the leading-slash rule, while "/Customers" passes.
   */
  protected void validatePath(String path) throws MetadataResolvingException {
    if (StringUtils.isBlank(path)) {
      throw new MetadataResolvingException("Invalid Navigation Path provided.", FailureCode.INVALID_METADATA_KEY);
    }
    if (StringUtils.isNotBlank(path) && !path.startsWith(SLASH_DELIMITER)) {
      throw new MetadataResolvingException("Invalid Navigation Path provided. Path has to start with '/'.",
                                           FailureCode.INVALID_METADATA_KEY);
    }
  }

  protected EdmEntitySet getTargetEntitySet(Edm edm, String navigationPath) {
    EdmEntityContainer entityContainer = edm.getEntityContainer();

    // The leading slash is dropped so the first split entry is a name, not an empty string.
    String path = navigationPath.startsWith(SLASH_DELIMITER) ? navigationPath.substring(1) : navigationPath;
    String[] pathEntries = path.split(SLASH_DELIMITER);

    // Happens for "//": it trims to "/", and split drops trailing empty strings, leaving an empty
    // array.
    if (pathEntries.length == 0) {
      return null;
    }

    // The first segment must match an entity set name in the container exactly; otherwise the
    // result is null.
    EdmEntitySet entitySet = entityContainer.getEntitySet(pathEntries[0]);
    if (entitySet == null || pathEntries.length == 1) {
      return entitySet;
    }

    return getTargetEntitySetFromNavigationBinding(pathEntries, 1, entitySet, entityContainer);
  }

  /**
   * Recursive: index is the next path entry to resolve, and entitySet is the set reached so far.
   */
  protected EdmEntitySet getTargetEntitySetFromNavigationBinding(String[] pathEntries, int index, EdmEntitySet entitySet,
                                                                 EdmEntityContainer entityContainer) {
    // Either every entry has been consumed or the previous binding pointed to an unknown set,
    // whose null is passed back up.
    if (index == pathEntries.length || entitySet == null) {
      return entitySet;
    }

    String pathEntry = pathEntries[index];

    // Bindings are tried in order, and the first one with any matching segment wins.
    for (EdmNavigationPropertyBinding propertyBinding : entitySet.getNavigationPropertyBindings()) {
      String navigationPath = propertyBinding.getPath();
      String[] navigationEntries = navigationPath.split(SLASH_DELIMITER);
      int navigationIndex = index;

      // Counts how many segments of the binding path equal the current entry and advances the
      // index by that count. For /Customers/Orders with a Customers binding "Orders", the index
      // goes from 1 to 2.
      for (String navigationEntry : navigationEntries) {
        if (navigationEntry.equals(pathEntry)) {
          navigationIndex++;
        }
      }

      // The recursion continues from the binding's target set. With index 2 equal to the length in
      // the example, it returns the Orders set.
      if (navigationIndex > index) {
        return getTargetEntitySetFromNavigationBinding(pathEntries, navigationIndex,
                                                       entityContainer.getEntitySet(propertyBinding.getTarget()),
                                                       entityContainer);
      }
    }

    // No binding of the current set matches the entry, so the path does not resolve.
    return null;
  }

  protected MetadataProvider getEntityMetadataProvider(MetadataContext metadataContext,
                                                       ConfigurationRoutingKey configurationRoutingKey)
      throws MetadataResolvingException {
    // A missing config is reported as INVALID_CONFIGURATION, distinct from key errors.
    ODataConfig config = (ODataConfig) metadataContext.getConfig().orElseThrow(() -> new MetadataResolvingException(
                                                                                                                   "Invalid Configuration.",
                                                                                                                   FailureCode.INVALID_CONFIGURATION));

    // Reads the Edm from the handler built in ODataConfig.initialise, so the config must be
    // initialised and not stopped.
    EdmEntitySet entitySet = getTargetEntitySet(config.getHandler().getEdm(), configurationRoutingKey.getPath());
    if (entitySet == null) {
      throw new MetadataResolvingException("Invalid Navigation Path provided. Check that the navigation exists.",
                                           FailureCode.INVALID_METADATA_KEY);
    }

    // Only the entity type of the final set is used; the path just selects which set.
    return new StructuredTypeMetadataProvider(entitySet.getEntityType(), metadataContext);
  }

  protected MetadataType getEntityMetadataType(MetadataContext metadataContext,
                                               ConfigurationRoutingKey configurationRoutingKey)
      throws MetadataResolvingException {
    return getEntityMetadataProvider(metadataContext, configurationRoutingKey).getMetadataType();
  }

  /**
   * Uses the same path lookup and entity provider as getEntityMetadataType, wrapped in a
   * CollectionTypeMetadataProvider.
   */
  protected MetadataType getEntityCollectionMetadataType(MetadataContext metadataContext,
                                                         ConfigurationRoutingKey configurationRoutingKey)
      throws MetadataResolvingException {
    return new CollectionTypeMetadataProvider(getEntityMetadataProvider(metadataContext, configurationRoutingKey),
                                              metadataContext).getMetadataType();
  }
}
