package org.mule.runtime.api.metadata;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.model.MetadataFormat;

/** Stand-in for the host's expression-language metadata service: type loaders over scripts that declare types. */
public interface ExpressionLanguageMetadataService {

  TypeLoader createTypeLoader(String script, MetadataFormat format);
}
