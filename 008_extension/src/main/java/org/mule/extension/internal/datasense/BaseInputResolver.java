package org.mule.extension.internal.datasense;

import org.mule.extension.internal.routing.ConfigurationRoutingKey;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;

/**
 * Base entity resolver for input payloads. This should be extended by the input entity resolver and the
 * input entity collection resolver at a Run-time configuration aware level.
 *
 */
public abstract class BaseInputResolver extends EntityResolver implements InputTypeResolver<ConfigurationRoutingKey> {

  /**
   * The key is validated before delegating. Subclasses therefore get a non-null key with a method
   * and a path starting with '/'.
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext metadataContext, ConfigurationRoutingKey configurationRoutingKey)
      throws MetadataResolvingException {
    validateProvidedKey(configurationRoutingKey);
    return getMetadataType(metadataContext, configurationRoutingKey);
  }

  /**
   * Called only after validateProvidedKey has passed.
   */
  protected abstract MetadataType getMetadataType(MetadataContext metadataContext,
                                                  ConfigurationRoutingKey configurationRoutingKey)
      throws MetadataResolvingException;

}
