/*
 * Describes one requested field by its name, alias and argument values.
 */
package org.mule.extension.api.datafetching;

import java.util.HashMap;
import java.util.Map;

public class SelectedField {

  private final String name;
  private final String alias;
  private final Map<String, Object> arguments;

  public SelectedField(String name, String alias, Map<String, Object> arguments) {
    this.name = name;
    this.alias = alias;
    // A null argument map becomes an empty HashMap, so getArguments never returns null; a supplied
    // map is kept as is.
    this.arguments = arguments == null ? new HashMap<>() : arguments;
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public Map<String, Object> getArguments() {
    return arguments;
  }
}
