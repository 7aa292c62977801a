package amf.core.client.platform.model.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import amf.core.client.platform.model.StrField;

/** Stand-in for the model library's shape: a schema, kept here as its JSON schema map with refs resolved. */
public class Shape {

  protected Map<String, Object> schema;

  public Shape(Map<String, Object> schema) {
    this.schema = schema == null ? new LinkedHashMap<>() : schema;
  }

  public StrField name() {
    Object title = schema.get("title");
    return new StrField(title == null ? null : String.valueOf(title));
  }

  /** The enumerated values of the schema. */
  public List<DataNode> values() {
    Object values = schema.get("enum");
    if (!(values instanceof List)) {
      return Collections.emptyList();
    }
    List<DataNode> nodes = new ArrayList<>();
    ((List<?>) values).forEach(v -> nodes.add(new ScalarNode(String.valueOf(v))));
    return nodes;
  }

  /** The JSON schema of this shape. */
  public Map<String, Object> jsonSchema() {
    return schema;
  }
}
