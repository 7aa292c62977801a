/*
 * Helpers that query the parsed AsyncAPI model and validate payloads against it. Operation lookup
 * filters the spec's channels by name and by operation kind. The media-type helpers decide which
 * mime type a payload is checked under. The validate methods read a payload against schema
 * validators and then rewind the stream so the caller can still send it. The list form of validate
 * treats the payload as valid when any validator accepts it, and otherwise returns one failure per
 * validator.
 */
package org.mule.extension.async.apikit.internal.parser;

import amf.apicontract.client.platform.model.domain.Operation;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;
import amf.core.client.platform.validation.AMFValidationReport;
import amf.core.client.platform.validation.AMFValidationResult;
import amf.core.client.platform.validation.payload.AMFShapePayloadValidator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.mule.extension.async.apikit.internal.ValidationResult;
import org.mule.extension.async.apikit.internal.exception.AsyncApiModuleException;
import org.mule.extension.async.apikit.internal.protocols.ProtocolHandler;
import org.mule.extension.async.apikit.internal.validation.AsyncOperation;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.core.api.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncApiUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(org.mule.extension.async.apikit.internal.parser.AsyncApiUtils.class);

  /**
   * Consumer maps to the spec's PUBLISH operation and producer to SUBSCRIBE, following AsyncAPI 2,
   * where operations are described from the client's side.
   */
  public static Optional<Operation> getConsumerOperation(AsyncApi api, String specChannelName) {
    return getOperation(api, specChannelName, AsyncOperation.PUBLISH);
  }

  public static Optional<Operation> getProducerOperation(AsyncApi api, String specChannelName) {
    return getOperation(api, specChannelName, AsyncOperation.SUBSCRIBE);
  }

  private static Optional<Operation> getOperation(AsyncApi api, String specChannelName, AsyncOperation operation) {
    // Channels match by exact path and operations by method label; no match yields Optional.empty,
    // and when there are several matches the first is kept.
    List<Operation> operations = api.endPoints().stream()
        .filter(e -> e.path().value().equals(specChannelName))
        .flatMap(e -> e.operations().stream())
        .filter(op -> op.method().value().equals(operation.label()))
        .collect(Collectors.toList());

    if (operations.isEmpty()) {
      LOGGER.error("No '{}' channel found matching '{}'", operation, specChannelName);
      return Optional.empty();
    }

    if (operations.size() > 1) {
      LOGGER.warn("More than one '{}' channel found matching '{}', the first one will be used.", operation, specChannelName);
    }

    return Optional.of(operations.get(0));
  }

  public static String getMimeType(MediaType mediaType) {
    // Drops parameters such as charset, so text/xml; charset=UTF-8 gives text/xml.
    return mediaType.getPrimaryType() + "/" + mediaType.getSubType();
  }

  public static ProtocolHandler.Protocol getServerProtocol(AsyncApi asyncApi, String server) {
    // A server name that is absent from the spec throws AsyncApiModuleException instead of
    // returning a protocol.
    String protocolName = asyncApi.servers().stream()
        .filter(s -> server.equals(s.name().value()))
        .findAny()
        .orElseThrow(() -> new AsyncApiModuleException("No matching server found in api for server name {}", server))
        .protocol()
        .value();
    return ProtocolHandler.protocolByName(protocolName);
  }

  public static MediaType getResolvedMediaType(AsyncApi api, Optional<MediaType> resultMediaType, String defaultEncoding) {
    // The charset comes from the payload's media type when it has one, and from defaultEncoding
    // otherwise.
    final Charset charSet = Charset.forName(getCharSet(resultMediaType, defaultEncoding));
    Predicate<MediaType> mediaTypeIsValid =
        m -> m.equals(MediaType.APPLICATION_JSON.withCharset(charSet)) || m.equals(MediaType.APPLICATION_XML.withCharset(charSet));

    // The payload's own type wins only if it is JSON or XML with that charset. text/plain falls
    // through to the spec's first declared content type, or to application/json when the spec
    // declares none.
    if (resultMediaType.isPresent() && mediaTypeIsValid.test(resultMediaType.get())) {
      return resultMediaType.get();
    }
    if (api.contentType() != null && !api.contentType().isEmpty()) {
      return MediaType.parse(api.contentType().get(0).value());
    }
    return MediaType.APPLICATION_JSON; // default
  }

  public static String getCharSet(Optional<MediaType> mediaType, String defaultEncoding) {
    Optional<Charset> charSet = mediaType.flatMap(MediaType::getCharset);
    return charSet.map(Charset::name).orElse(defaultEncoding);
  }

  public static ValidationResult validate(InputStream input, AMFShapePayloadValidator validator) {
    try {
      // Only streams that can be rewound are read. Any other stream type yields the invalidStream
      // result without consuming input, and any exception becomes an exceptionOnValidation result.
      if (input instanceof CursorStream) {
        return validateCursorStream((CursorStream) input, validator);
      } else if (input instanceof ByteArrayInputStream) {
        return validateByteArrayInputStream(input, validator);
      }
      return ValidationResult.invalidStream();
    } catch (Exception e) {
      return ValidationResult.exceptionOnValidation(e);
    }
  }

  private static ValidationResult validateByteArrayInputStream(InputStream input, AMFShapePayloadValidator validator) throws IOException {
    ValidationResult validationResult = null;
    try {
      // Marking with the largest limit lets reset return here after the whole payload is read, so
      // the stream can still be sent afterwards.
      input.mark(Integer.MAX_VALUE);
      validationResult = validateContent(input, validator);
    } finally {
      input.reset();
    }
    return validationResult;
  }

  private static ValidationResult validateCursorStream(CursorStream input, AMFShapePayloadValidator validator) throws IOException {
    ValidationResult validationResult = null;
    long position = 0;
    try {
      position = input.getPosition();
      validationResult = validateContent(input, validator);
    } finally {
      // Seeks back to the position saved before reading, even if validation throws.
      input.seek(position);
    }
    return validationResult;
  }

  private static ValidationResult validateContent(InputStream input, AMFShapePayloadValidator validator) {
    // The whole payload is buffered as a String, because the validator is called with text.
    String content = IOUtils.toString(input);
    AMFValidationReport report;
    try {
      // Blocks until the AMF report is ready; an interruption or a failed future is returned as a
      // result, not thrown.
      report = validator.validate(content).get();
      if (!report.conforms()) {
        return ValidationResult.failure(report.results().stream()
            .map(AMFValidationResult::message)
            .collect(Collectors.toList()));
      }
    } catch (InterruptedException | ExecutionException e) {
      return ValidationResult.exceptionOnValidation(e);
    }
    return ValidationResult.success();
  }

  public static List<ValidationResult> validate(List<AMFShapePayloadValidator> validators, String channelName, String mimeType,
                                                InputStream input) {
    // No validator for this channel and mime type means no check, which is reported as no
    // failures.
    if (validators.isEmpty()) {
      LOGGER.debug("Validator not found for channel {}, mediaType {}", channelName, mimeType);
      return Collections.emptyList();
    }

    ValidationResult vresult = null;
    List<ValidationResult> results = new ArrayList<>();
    for (AMFShapePayloadValidator validator : validators) {
      ValidationResult result = validate(input, validator);
      // Stops at the first validator that accepts. With three validators where the second accepts,
      // the third never runs and an empty list is returned; if none accepts, all three failures
      // are returned.
      if (result.isNonRepeatableStream() || result.isValid()) {
        vresult = result;
        break;
      } else {
        results.add(result);
      }
    }

    if (vresult != null) {
      if (vresult.isNonRepeatableStream()) {
        LOGGER.info("Non repeatable stream received on channel {} with mediaType {}. Skipping validation", channelName, mimeType);
      }
      return Collections.emptyList();
    }
    return results;
  }

}
