/*
 * Immutable composite map key that pairs a name with a binding type and compares by both fields.
 */
package org.mule.extension.async.apikit.internal.protocols.bindings;

public class BindingKey {

  private final String protocol;
  private final String bindingTypeKey;

  /**
   * Mind the argument order: BindingsHandler passes a channel path or server name first and a
   * binding class name second.
   */
  public BindingKey(String bindingTypeKey, String protocolName) {
    this.bindingTypeKey = bindingTypeKey;
    this.protocol = protocolName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    BindingKey that = (BindingKey) o;
    // Both fields must be non-null, because equals and hashCode dereference them. hashCode
    // combines them with the usual 31 multiplier so that it stays consistent with equals.
    return protocol.equals(that.protocol) && bindingTypeKey.equals(that.bindingTypeKey);
  }

  @Override
  public int hashCode() {
    int result = protocol.hashCode();
    result = 31 * result + bindingTypeKey.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "BindingKey [bindingTypeKey=" + bindingTypeKey + ", protocol=" + protocol + "]";
  }

  public String getProtocol() {
    return protocol;
  }

  public String getBindingTypeKey() {
    return bindingTypeKey;
  }
}
