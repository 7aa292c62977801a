/*
 * Common contract: each provider yields one Mule MetadataType and may fail with a resolving
 * exception.
 */
package org.mule.extension.internal.datasense.provider;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataResolvingException;

public interface MetadataProvider {
  MetadataType getMetadataType() throws MetadataResolvingException;
}
