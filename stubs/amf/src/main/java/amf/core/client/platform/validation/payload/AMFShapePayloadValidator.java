package amf.core.client.platform.validation.payload;

import java.util.concurrent.CompletableFuture;

import amf.core.client.platform.validation.AMFValidationReport;

/** Stand-in for the model library's payload validator of one shape and media type. */
public interface AMFShapePayloadValidator {

  CompletableFuture<AMFValidationReport> validate(String payload);
}
