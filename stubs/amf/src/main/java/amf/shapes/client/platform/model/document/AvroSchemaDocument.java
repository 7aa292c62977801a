package amf.shapes.client.platform.model.document;

import amf.core.client.platform.model.document.Document;
import amf.core.client.platform.model.domain.Shape;

/** Stand-in for the model library's Avro schema document: a unit that encodes one shape. */
public class AvroSchemaDocument extends Document {

  public AvroSchemaDocument() {
    this(null);
  }

  private AvroSchemaDocument(Shape shape) {
    super(null, shape);
  }

  public AvroSchemaDocument withEncodes(Shape shape) {
    return new AvroSchemaDocument(shape);
  }
}
