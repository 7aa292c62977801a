/*
 * Holds the Anypoint MQ message binding from an AsyncAPI document: the headers schema as an AMF
 * Shape and the binding version, either set directly or copied from an AMF message binding.
 */
package org.mule.extension.async.apikit.internal.protocols.amq;

import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQMessageBinding;
import amf.core.client.platform.model.domain.Shape;

import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncMessageBinding;
import org.mule.runtime.extension.api.client.params.Parameterizer;

public class AnypointMQAsyncMessageBinding extends AsyncMessageBinding {

  private Shape head;
  private String bindingVersion;

  public AnypointMQAsyncMessageBinding(Shape head, String bindingVersion) {
    this.head = head;
    this.bindingVersion = bindingVersion;
  }

  /**
   * Keeps the headers Shape object itself, while the binding version is unwrapped to a plain
   * string through value().
   */
  public AnypointMQAsyncMessageBinding(AnypointMQMessageBinding anypointMQMessageBinding) {
    this.head = anypointMQMessageBinding.headers();
    this.bindingVersion = anypointMQMessageBinding.bindingVersion().value();
  }

  public String getBindingVersion() {
    return bindingVersion;
  }

  public Shape getHead() {
    return head;
  }

  @Override
  public void applyBindings(Parameterizer parameterizer) {
  }
}
