/*
 * Identifies a registered listener by HTTP method, path and source kind, and serves as the lookup
 * key in RoutingManager.
 */
package org.mule.extension.internal.routing;

import java.util.Objects;

import org.mule.extension.api.constants.HttpMethod;

/**
 * T, A and C are never stored. They only tie a key to the types RoutingManager casts to, so keys
 * that differ only in them are equal.
 */
public class RoutingKey<T, A, C> {

  private final HttpMethod method;
  private final String path;
  private final SourceKind kind;

  public RoutingKey(HttpMethod method, String path, SourceKind kind) {
    this.method = method;
    this.path = path;
    this.kind = kind;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  public SourceKind getKind() {
    return kind;
  }

  /**
   * The getClass comparison means a subclass instance never equals a plain RoutingKey with the
   * same fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    RoutingKey that = (RoutingKey) o;
    return Objects.equals(method, that.method) &&
        Objects.equals(path, that.path) &&
        Objects.equals(kind, that.kind);
  }

  @Override
  public int hashCode() {
    return Objects.hash(method, path, kind);
  }

  @Override
  public String toString() {
    return "[" + kind + "] " + method + " : " + path;
  }
}
