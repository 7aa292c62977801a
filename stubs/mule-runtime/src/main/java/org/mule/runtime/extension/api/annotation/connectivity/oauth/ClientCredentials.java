package org.mule.runtime.extension.api.annotation.connectivity.oauth;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation marking a provider that gets its token with the client credentials grant. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ClientCredentials {
  String tokenUrl();

  String defaultScopes() default "";
}
