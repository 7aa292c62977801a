package amf.apicontract.client.platform;

import java.util.List;

import amf.core.client.platform.execution.ExecutionEnvironment;

/** Stand-in for the model library's Avro configuration, used to render Avro schema documents. */
public final class AvroConfiguration {

  private AvroConfiguration() {}

  public static AMFConfiguration Avro() {
    return new AMFConfiguration(List.of(), new ExecutionEnvironment());
  }
}
