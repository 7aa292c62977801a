package org.mule.runtime.extension.api.annotation.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Query {
  Class<? extends org.mule.runtime.extension.api.dsql.QueryTranslator> translator();

  Class<? extends org.mule.runtime.api.metadata.resolving.QueryEntityResolver> entityResolver();

  Class<? extends org.mule.runtime.api.metadata.resolving.OutputTypeResolver> nativeOutputResolver();
}
