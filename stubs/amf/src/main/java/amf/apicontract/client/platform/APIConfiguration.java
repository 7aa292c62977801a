package amf.apicontract.client.platform;

import java.util.List;

import amf.core.client.platform.execution.ExecutionEnvironment;
import amf.core.internal.remote.Spec;

/** Stand-in for the model library's API configurations; this stand-in reads AsyncAPI 2.x only. */
public final class APIConfiguration {

  private APIConfiguration() {}

  public static AMFConfiguration API() {
    return new AMFConfiguration(List.of(), new ExecutionEnvironment());
  }

  public static AMFConfiguration fromSpec(Spec spec) {
    if (spec != Spec.ASYNC20) {
      throw new IllegalArgumentException("Spec " + spec + " is not read by this stand-in");
    }
    return API();
  }
}
