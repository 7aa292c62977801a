package amf.shapes.client.platform.model.domain;

import java.util.Map;

import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's scalar shape; its data type is an XML schema type IRI. */
public class ScalarShape extends AnyShape {

  public static final String XSD = "http://www.w3.org/2001/XMLSchema#";

  public ScalarShape(Map<String, Object> schema) {
    super(schema);
  }

  /** "string" gives ...#string, "integer" ...#integer, "number" ...#double, "boolean" ...#boolean. */
  public StrField dataType() {
    String type = String.valueOf(schema.get("type"));
    return new StrField(XSD + (type.equals("number") ? "double" : type));
  }
}
