package amf.apicontract.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;

import amf.core.client.platform.model.domain.Shape;
import amf.core.client.platform.validation.AMFValidationReport;
import amf.core.client.platform.validation.AMFValidationResult;
import amf.core.client.platform.validation.payload.AMFShapePayloadValidator;
import amf.shapes.client.platform.model.domain.AnyShape;

/**
 * Stand-in for the model library's payload validator: a JSON payload is checked against the shape's JSON schema
 * (draft 7); an Avro shape only needs well-formed JSON; other media types are not validated by this stand-in.
 */
public final class JsonSchemaPayloadValidator implements AMFShapePayloadValidator {

  private static final ObjectMapper JSON = new ObjectMapper();

  private final Shape shape;
  private final String mediaType;
  private final Executor executor;
  private JsonSchema schema;

  public JsonSchemaPayloadValidator(Shape shape, String mediaType, Executor executor) {
    this.shape = shape;
    this.mediaType = mediaType;
    this.executor = executor;
  }

  @Override
  public CompletableFuture<AMFValidationReport> validate(String payload) {
    return CompletableFuture.supplyAsync(() -> new AMFValidationReport(findings(payload)), executor);
  }

  private List<AMFValidationResult> findings(String payload) {
    List<AMFValidationResult> findings = new ArrayList<>();
    // Any media type not ending in json, YAML included, gets one finding and no check in this
    // stub, while the model library's validator also validates YAML payloads.
    if (!mediaType.endsWith("json")) {
      findings.add(new AMFValidationResult("Payloads of media type " + mediaType + " are not validated", null));
      return findings;
    }
    JsonNode value;
    try {
      value = JSON.readTree(payload);
    } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
      findings.add(new AMFValidationResult("Payload is not valid JSON: " + e.getOriginalMessage(), null));
      return findings;
    }
    if (value == null) {
      findings.add(new AMFValidationResult("Payload is empty", null));
      return findings;
    }
    if (shape instanceof AnyShape && ((AnyShape) shape).isAvroSchema()) {
      return findings;
    }
    synchronized (this) {
      if (schema == null) {
        schema = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7).getSchema(JSON.valueToTree(shape.jsonSchema()));
      }
    }
    schema.validate(value).forEach(m -> findings.add(new AMFValidationResult(m.getMessage(), null)));
    return findings;
  }
}
