package org.mule.extension.async.apikit.internal.bindings.message.anypointmq;

import amf.apicontract.client.platform.model.domain.bindings.anypointmq.AnypointMQMessageBinding;
import amf.core.client.platform.model.domain.Shape;

import org.mule.extension.async.apikit.internal.bindings.message.AsyncMessageBinding;
import org.mule.runtime.extension.api.client.params.Parameterizer;

/**
 * Anypoint MQ message binding that holds the AMF headers shape and the binding version taken from
 * the source binding.
 */
public class AnypointMQAsyncMessageBinding extends AsyncMessageBinding {

  /**
   * The headers schema as an AMF Shape, kept as given and not converted.
   */
  private Shape head;
  private String bindingVersion;

  public AnypointMQAsyncMessageBinding(Shape head, String bindingVersion) {
    this.head = head;
    this.bindingVersion = bindingVersion;
  }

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

  /**
   * Adds no parameters, so this binding is recorded in the context but does not change the
   * operation call.
   */
  @Override
  public void applyBindings(Parameterizer parameterizer) {}
}
