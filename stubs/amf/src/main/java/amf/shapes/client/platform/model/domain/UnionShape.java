package amf.shapes.client.platform.model.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import amf.core.client.platform.model.domain.Shape;

/** Stand-in for the model library's union shape: any of its member shapes. */
public class UnionShape extends AnyShape {

  private final List<Shape> anyOf = new ArrayList<>();

  public UnionShape() {
    super(new LinkedHashMap<>());
  }

  public List<Shape> anyOf() {
    return anyOf;
  }

  public UnionShape withAnyOf(List<Shape> shapes) {
    anyOf.clear();
    anyOf.addAll(shapes);
    List<Object> members = new ArrayList<>();
    shapes.forEach(s -> members.add(s.jsonSchema()));
    // Replacing the whole map drops any title, so name() then gives null; in the model library,
    // withAnyOf leaves the shape's name as it was.
    schema = new LinkedHashMap<>();
    schema.put("anyOf", members);
    return this;
  }
}
