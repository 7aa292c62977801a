/*
 * Resolves channel names used at runtime to channel paths from the API spec.
 * registerChannelPatterns compiles one regex for each spec endpoint path.
 * getSpecChannelByRuntimeChannel matches a runtime name against those regexes and caches the
 * answer in a map that registerChannelBinding also fills, so a binding registered first takes
 * precedence. A lookup made before the patterns are registered caches the runtime name itself for
 * good.
 */
package org.mule.extension.async.apikit.internal.execution;

import static java.util.regex.Pattern.compile;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import amf.apicontract.client.platform.model.domain.Parameter;
import amf.core.client.platform.model.domain.Shape;
import amf.shapes.client.platform.model.domain.ScalarShape;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.mule.extension.async.apikit.internal.AsyncConfig;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelBasedRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelBasedRegistry.class);

  private static final String STRING_REGEX = "[a-zA-Z0-9._-]+";

  private ConcurrentMap<String, Pattern> patternsBySpecChannel = new ConcurrentHashMap<>();
  private final Map<String, String> specChannelsByRuntimeChannel = new ConcurrentHashMap<>();


  public void registerChannelPatterns(AsyncConfig config) throws InitialisationException {
    // Only the first call that finds endpoints in the API builds the map; later calls return at
    // once.
    if (!patternsBySpecChannel.isEmpty()) {
      return;
    }

    try {
      patternsBySpecChannel = config.getApi()
        .endPoints()
        .parallelStream()
        .collect(Collectors.toConcurrentMap(
          ep -> ep.path().value(),
          ep -> {
            try {
              return compile(specChannelToPattern(config, ep.parameters(), ep.path().value()));
            } catch (Exception ex) {
              throw new RuntimeException(ex);
            }
          }));
    } catch (Exception e) {
      // Unwraps the RuntimeException added in the lambda, so an InitialisationException from
      // specChannelToPattern is passed on as the cause. Failures that carry no cause, such as
      // toConcurrentMap throwing on two endpoints with the same path, are passed on unchanged.
      throw new InitialisationException(e.getCause() != null ? e.getCause() : e, config);
    }
  }

  public void registerChannelBinding(String overriddenChannelName, String channelName) {
    specChannelsByRuntimeChannel.putIfAbsent(overriddenChannelName, channelName);
  }

  public String getSpecChannelByRuntimeChannel(String runtimeChannelName) {
    // When no pattern matches, the runtime name maps to itself. When several patterns match, the
    // parallel findAny may return any one of them.
    return specChannelsByRuntimeChannel.computeIfAbsent(
      runtimeChannelName,
      channel -> patternsBySpecChannel
        .entrySet()
        .parallelStream()
        .filter(entry -> entry.getValue().matcher(runtimeChannelName).matches())
        .findAny()
        .map(Map.Entry::getKey)
        .orElse(runtimeChannelName));
  }

  // Turns a spec channel such as "a/{id}" into a regex by replacing each string parameter placeholder
  private String specChannelToPattern(AsyncConfig config, List<Parameter> parameters, String pattern) throws InitialisationException {
    // For example, "a/{id}" with a string parameter id becomes "\Qa/{id}\E" and then
    // "\Qa/\E[a-zA-Z0-9._-]+\Q\E". This matches "a/42" but not "a/4/2", because the slash is
    // outside the character class.
    String regex = Pattern.quote(pattern);

    for (Parameter param : parameters) {
      Shape shape = param.schema();
      if (!(shape instanceof ScalarShape)) {
        throw new InitialisationException(createStaticMessage("Schema for parameter '%s' is not supported", param.name().value()), config);
      }
      ScalarShape scalarShape = (ScalarShape) shape;
      String dataType = scalarShape.dataType().value();
      // Keeps the part after the last '#', so a type IRI ending in "#string" gives "string"; with
      // no '#', lastIndexOf returns -1 and the whole value is kept.
      dataType = dataType.substring(dataType.lastIndexOf('#')+1);
      if (!dataType.contains("string")) {
        throw new InitialisationException(createStaticMessage("Schema type '%s' for parameter '%s' is not supported", dataType, param.name().value()), config);
      }
      // Replaces every literal "{name}" occurrence; the rest of the path is matched literally.
      regex = regex.replace("{" + param.name().value() + "}", "\\E" + STRING_REGEX + "\\Q");
    }

    return regex;
  }
}
