package org.mule.metadata.api;

import java.util.Optional;

import org.mule.metadata.api.model.MetadataType;

/** Stand-in: loads a type by its identifier. */
public interface TypeLoader {

  Optional<MetadataType> load(String typeIdentifier);
}
