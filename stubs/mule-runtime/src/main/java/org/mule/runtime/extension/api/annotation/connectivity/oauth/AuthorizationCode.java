package org.mule.runtime.extension.api.annotation.connectivity.oauth;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizationCode {
  String accessTokenUrl();

  String authorizationUrl();

  String accessTokenExpr() default "#[payload.access_token]";

  String expirationExpr() default "#[payload.expires_in]";

  String refreshTokenExpr() default "#[payload.refresh_token]";

  String defaultScopes() default "";
}
