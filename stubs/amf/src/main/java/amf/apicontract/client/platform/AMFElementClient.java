/*
 * Gives shape payload validators and draft 7 JSON schema text.
 */
package amf.apicontract.client.platform;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import amf.apicontract.internal.JsonSchemaPayloadValidator;
import amf.core.client.common.validation.ValidationMode;
import amf.core.client.platform.model.domain.Shape;
import amf.core.client.platform.validation.payload.AMFShapePayloadValidator;
import amf.shapes.client.platform.model.domain.AnyShape;

/** Stand-in for the model library's element client: payload validators and JSON schemas of shapes. */
public class AMFElementClient {

  private final AMFConfiguration configuration;

  AMFElementClient(AMFConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * The mode is ignored here, unlike the library, where it sets how strictly payloads are
   * validated.
   */
  public AMFShapePayloadValidator payloadValidatorFor(Shape shape, String mediaType, ValidationMode mode) {
    return new JsonSchemaPayloadValidator(shape, mediaType, configuration.executionEnvironment().executor());
  }

  /** The shape's schema as a draft 7 JSON schema document. */
  public String buildJsonSchema(AnyShape shape) {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("$schema", "http://json-schema.org/draft-07/schema#");
    schema.putAll(shape.jsonSchema());
    try {
      return new ObjectMapper().writeValueAsString(schema);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
