/*
 * Holds a platform endpoint's ARN and its attribute map as a serializable value whose equality and
 * hash depend on both fields, so two instances built from equal data compare equal.
 */
package org.mule.extension.sns.api.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class Endpoint implements Serializable {

    private static final long serialVersionUID = 2138393025221352493L;

    @Nullable
    private String endpointArn;

    @Nullable
    private Map<String, String> attributes;

    public Endpoint() {
    }

    /**
     * Stores the given map by reference rather than copying it, so later changes by the caller
     * show through getAttributes and change equals and hashCode.
     */
    public Endpoint(@Nullable String endpointArn, @Nullable Map<String, String> attributes) {
      this.endpointArn = endpointArn;
      this.attributes = attributes;
    }

    @Nullable
    public Map<String, String> getAttributes() {
      return attributes;
    }

    @Nullable
    public String getEndpointArn() {
      return endpointArn;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Endpoint endpoint = (Endpoint) o;
      // Objects.equals counts two nulls as equal, and maps compare by entries, so an empty map and
      // a null map are unequal.
      return Objects.equals(endpointArn, endpoint.endpointArn) &&
              Objects.equals(attributes, endpoint.attributes);
    }

    @Override
    public int hashCode() {
      return Objects.hash(endpointArn, attributes);
    }
}
