package amf.shapes.client.platform.model.domain;

import java.util.Map;

import amf.core.client.platform.model.domain.Shape;

/** Stand-in for the model library's any shape: a schema of any JSON type, or an Avro schema. */
public class AnyShape extends Shape {

  private final boolean avro;

  public AnyShape(Map<String, Object> schema, boolean avro) {
    super(schema);
    this.avro = avro;
  }

  public AnyShape(Map<String, Object> schema) {
    this(schema, false);
  }

  public boolean isAvroSchema() {
    return avro;
  }
}
