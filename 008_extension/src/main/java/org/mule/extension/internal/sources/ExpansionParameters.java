/*
 * Holds the expansion settings shown on a source's Capabilities tab: which navigation properties
 * allow generic expansion, whether errors in the follow-up flows of an expansion are ignored, and
 * the maximum expansion depth. None of them accept expressions, so their values are fixed when the
 * source is configured.
 */
package org.mule.extension.internal.sources;

import java.util.List;
import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class ExpansionParameters {

  /**
   * NullSafe supplies an empty list when the parameter is omitted, and isEmpty and equals rely on
   * that because they call methods on the list directly.
   */
  @Parameter
  @NullSafe
  @Optional
  @Placement(order = 1, tab = "Capabilities")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @DisplayName("Generic expansion navigation properties")
  @Summary("List of navigation properties for which generic expansion is enabled")
  private List<String> expandableProperties;

  @Parameter
  @Optional(defaultValue = "false")
  @Placement(order = 2, tab = "Capabilities")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Whether an error should be ignored during execution of subsequent flows of the expansion")
  private boolean ignoreErrorsOnExpansionEnabled;

  /**
   * Boxed Integer that takes the declared default of 2 when not set.
   */
  @Parameter
  @Optional(defaultValue = "2")
  @Placement(order = 3, tab = "Capabilities")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("Expand max depth allowed")
  private Integer maxDepth;

  /**
   * True when no navigation property is enabled for generic expansion.
   */
  public boolean isEmpty() {
    return expandableProperties.isEmpty();
  }

  public List<String> getExpandableProperties() {
    return expandableProperties;
  }

  public boolean isIgnoreErrorsOnExpansionEnabled() {
    return ignoreErrorsOnExpansionEnabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExpansionParameters that = (ExpansionParameters) o;
    // Compares the property list and the error flag, the same two fields hashCode uses, so equal
    // instances get equal hashes in hashed collections.
    return ignoreErrorsOnExpansionEnabled == that.ignoreErrorsOnExpansionEnabled
        && expandableProperties.equals(that.expandableProperties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(expandableProperties, ignoreErrorsOnExpansionEnabled);
  }

  public Integer getMaxDepth() {
    return maxDepth;
  }
}
