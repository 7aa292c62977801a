package org.mule.metadata.api.model;

/** Stand-in: a simple metadata type. */
public interface BooleanType extends MetadataType {
}
