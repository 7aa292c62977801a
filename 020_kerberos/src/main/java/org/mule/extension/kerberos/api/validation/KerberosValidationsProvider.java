/*
 * Supplies the Mule AST validator with one Kerberos proxy-authentication check, building a new
 * list on each get call.
 */
package org.mule.extension.kerberos.api.validation;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.kerberos.internal.validation.KerberosProxyAuthenticationValidation;
import org.mule.runtime.ast.api.validation.Validation;
import org.mule.runtime.ast.api.validation.ValidationsProvider;

public class KerberosValidationsProvider implements ValidationsProvider {
  @Override
  public List<Validation> get() {
    List<Validation> validations = new ArrayList<>();
    // This check reports only the first problem it finds, in this order: host, port, principal,
    // realm, then keytab path.
    validations.add(new KerberosProxyAuthenticationValidation());
    return validations;
  }
}
