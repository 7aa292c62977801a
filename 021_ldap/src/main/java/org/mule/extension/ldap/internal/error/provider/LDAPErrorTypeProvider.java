/*
 * Reports every LDAPErrorType constant as an error type the extension can raise.
 */
package org.mule.extension.ldap.internal.error.provider;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class LDAPErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // The constants are collected into a set, so their enum order is not kept.
    return Stream.of(LDAPErrorType.values()).collect(Collectors.toSet());
  }
}
