package org.mule.sdk.api.annotation.semantics.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's annotation of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ClientId {
}
