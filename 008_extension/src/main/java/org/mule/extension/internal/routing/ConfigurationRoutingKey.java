/*
 * Pairs an HTTP method with an entity-set path as a two-part metadata key. The Mule SDK fills the
 * annotated fields through the no-argument constructor, or code builds the key directly with both
 * values. Value equality over both fields lets keys be used in hash maps and sets.
 */
package org.mule.extension.internal.routing;

import java.util.Objects;

import org.mule.extension.api.constants.HttpMethod;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyPart;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * The key a listener or serializer is configured with: an HTTP method and the path of entity set and navigation names,
 * without keys (for example GET "/People/Friends").
 */
public class ConfigurationRoutingKey {

  @Parameter
  @MetadataKeyPart(order = 1)
  @Summary("HTTP method")
  private HttpMethod method;

  @Parameter
  @MetadataKeyPart(order = 2)
  @Summary("Entity set path, with navigation properties and without keys")
  private String path;

  /**
   * Leaves method and path null until the annotated fields are injected.
   */
  public ConfigurationRoutingKey() {}

  public ConfigurationRoutingKey(HttpMethod method, String path) {
    this.method = method;
    this.path = path;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConfigurationRoutingKey that = (ConfigurationRoutingKey) o;
    // Enum constants compare by identity, and Objects.equals lets two null paths match; hashCode
    // uses the same two fields, so equal keys hash alike.
    return method == that.method && Objects.equals(path, that.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(method, path);
  }

  @Override
  public String toString() {
    return method + " : " + path;
  }
}
