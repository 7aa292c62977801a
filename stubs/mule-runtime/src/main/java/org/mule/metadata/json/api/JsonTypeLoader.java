package org.mule.metadata.json.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.mule.metadata.api.TypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;

/**
 * Stand-in for the host's JSON schema type loader: turns a JSON schema (type, properties, required, items, enum,
 * local $ref) into a metadata type of JSON format.
 */
public class JsonTypeLoader implements TypeLoader {

  private final JsonNode schema;

  public JsonTypeLoader(String schemaData) {
    try {
      schema = new ObjectMapper().readTree(schemaData);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A null identifier loads the root schema, otherwise a JSON pointer such as "#/definitions/x". */
  @Override
  public Optional<MetadataType> load(String typeIdentifier) {
    JsonNode node = typeIdentifier == null ? schema : schema.at(typeIdentifier.replaceFirst("^#", ""));
    return node.isMissingNode() ? Optional.empty() : Optional.of(toType(node, new HashSet<>()));
  }

  private MetadataType toType(JsonNode node, Set<String> refs) {
    BaseTypeBuilder builder = BaseTypeBuilder.create(MetadataFormat.JSON);
    if (node.has("$ref")) {
      String ref = node.get("$ref").asText();
      JsonNode target = schema.at(ref.replaceFirst("^#", ""));
      if (target.isMissingNode() || !refs.add(ref)) {
        return builder.anyType().build();
      }
      MetadataType type = toType(target, refs);
      refs.remove(ref);
      return type;
    }
    String type = node.path("type").asText(null);
    if (node.path("type").isArray()) {
      for (JsonNode t : node.get("type")) {
        if (!"null".equals(t.asText())) {
          type = t.asText();
          break;
        }
      }
    }
    if (type == null) {
      type = node.has("properties") ? "object" : node.has("items") ? "array" : node.has("enum") ? "string" : "any";
    }
    switch (type) {
      case "object":
        ObjectTypeBuilder object = builder.objectType();
        Set<String> required = new HashSet<>();
        node.path("required").forEach(r -> required.add(r.asText()));
        for (Iterator<Map.Entry<String, JsonNode>> it = node.path("properties").fields(); it.hasNext();) {
          Map.Entry<String, JsonNode> property = it.next();
          object.addField().key(property.getKey()).required(required.contains(property.getKey()))
              .value(toType(property.getValue(), refs));
        }
        if (!node.path("additionalProperties").isBoolean() || node.get("additionalProperties").asBoolean()) {
          object.open();
        }
        return object.build();
      case "array":
        return builder.arrayType().of(node.has("items") ? toType(node.get("items"), refs)
            : BaseTypeBuilder.create(MetadataFormat.JSON).anyType().build()).build();
      // Only "format" is read: "enum", "pattern" and length limits add no annotations here,
      // whereas the library's loader records them as annotations.
      case "string":
        String format = node.path("format").asText("");
        return format.equals("date-time") ? builder.dateTimeType().build()
            : format.equals("date") ? builder.dateType().build() : builder.stringType().build();
      case "number":
      case "integer":
        return builder.numberType().build();
      case "boolean":
        return builder.booleanType().build();
      default:
        return builder.anyType().build();
    }
  }
}
