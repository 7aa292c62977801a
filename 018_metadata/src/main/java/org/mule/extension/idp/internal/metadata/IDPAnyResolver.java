/*
 * Declares a fixed input type that puts no constraint on the value, so an operation using it
 * accepts content of any kind.
 */
package org.mule.extension.idp.internal.metadata;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.resolving.InputStaticTypeResolver;

/**
 * Input Any resolver.
 *
 */
public class IDPAnyResolver extends InputStaticTypeResolver {

    @Override
    public MetadataType getStaticMetadata() {
        return BaseTypeBuilder
                .create(new MetadataFormat("Any", "Any", new String[]{"*/*"}))
                .anyType()
                .build();
    }
}
