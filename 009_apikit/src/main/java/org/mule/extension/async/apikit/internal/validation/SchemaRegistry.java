/*
 * Builds and caches payload validators for the messages of one channel operation in an AsyncAPI
 * model. getValidators looks up the cache by channel, operation and media type. On a miss it calls
 * registerMessages, which finds the channel's endpoint and operation and creates a strict-mode
 * validator for each of its messages. Results go into a concurrent map that all callers share.
 */
package org.mule.extension.async.apikit.internal.validation;

import amf.apicontract.client.platform.AMFElementClient;
import amf.apicontract.client.platform.model.domain.EndPoint;
import amf.apicontract.client.platform.model.domain.Message;
import amf.apicontract.client.platform.model.domain.Operation;
import amf.apicontract.client.platform.model.domain.api.AsyncApi;
import amf.core.client.common.validation.ValidationMode;
import amf.core.client.platform.model.domain.Shape;
import amf.core.client.platform.validation.payload.AMFShapePayloadValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(SchemaRegistry.class);

  /**
   * Holds one list per channel, operation and media type, with one validator for each message of
   * that operation.
   */
  private final Map<ValidationKey, List<AMFShapePayloadValidator>> validators;
  private final AsyncConfig asyncConfig;

  public SchemaRegistry(AsyncConfig config) {
    this.asyncConfig = config;
    validators = new ConcurrentHashMap<>();
  }

  static Map<ValidationKey, List<AMFShapePayloadValidator>> registerMessages(AsyncApi api, String channel,
                                                                             AsyncOperation operation, String payloadMediaType,
                                                                             AMFElementClient elementClient) {

    // The channel must match the endpoint path exactly. A missing channel or operation yields an
    // empty map, so nothing is cached.
    Optional<EndPoint> endPoint = api.endPoints().stream().filter(e -> e.path().value().equals(channel)).findFirst();
    if (!endPoint.isPresent()) {
      LOGGER.warn("Could not find channel '{}'", channel);
      return Collections.emptyMap();
    }

    Optional<Operation> operationOptional = endPoint.get().operations().stream().filter(o -> o.method().is(operation.label()))
        .findFirst();
    if (!operationOptional.isPresent()) {
      LOGGER.warn("Could not find operation '{}' on channel '{}'", operation.label(), channel);
      return Collections.emptyMap();
    }

    Operation op = operationOptional.get();
    // Publish validates the operation's request messages, and subscribe validates its response
    // messages.
    List<? extends Message> messages =
        op.method().is(AsyncOperation.PUBLISH.label()) ? op.requests() : op.responses();

    Map<ValidationKey, List<AMFShapePayloadValidator>> validatorMap = new HashMap<>();
    messages.forEach(r -> {
      // Only the first payload's schema of each message is used, and the message name is only
      // logged.
      Shape schema = r.payloads().get(0).schema();
      String messageName = r.name().value();

      // All messages share one key, so an operation with two messages ends up with a two-validator
      // list under it.
      ValidationKey key = new ValidationKey(channel, operation, payloadMediaType);
      LOGGER.debug("Registering validator: key='{}', messageName={}, schema={}", key, messageName, schema);
      List<AMFShapePayloadValidator> list = validatorMap.getOrDefault(key, new ArrayList<>());
      AMFShapePayloadValidator validator =
          elementClient.payloadValidatorFor(schema, payloadMediaType, ValidationMode.StrictValidationMode());
      list.add(validator);
      validatorMap.put(key, list);
    });
    return validatorMap;
  }

  public List<AMFShapePayloadValidator> getValidators(AsyncApi api, String channel, AsyncOperation operation,
                                                      String payloadMediaType, AMFElementClient elementClient) {

    // Counts as registered only if the requested type already has validators for this channel and
    // operation.
    boolean registered = validators.containsKey(new ValidationKey(channel, operation, payloadMediaType));
    // A lookup that found nothing is not cached, so each later call for it repeats the search and
    // gets an empty list.
    if (!registered) {
      Map<ValidationKey, List<AMFShapePayloadValidator>> map =
          registerMessages(api, channel, operation, payloadMediaType, elementClient);
      validators.putAll(map);
    }

    List<AMFShapePayloadValidator> list = validators.get(new ValidationKey(channel, operation, payloadMediaType));
    // Returns an empty list when no validator was registered for the key.
    return list != null ? list : Collections.emptyList();
  }
}
