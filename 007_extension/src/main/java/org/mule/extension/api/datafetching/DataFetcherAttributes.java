/*
 * Carries the data handed to one field fetch: its alias, argument values, parent source object,
 * the selected sub-fields by string key, and a context map. Each value is stored and returned
 * exactly as passed, with no copying or null checks, so callers see and share the same map
 * instances.
 */
package org.mule.extension.api.datafetching;

import java.util.Map;

public class DataFetcherAttributes {

  private final String alias;
  private final Map<String, Object> arguments;
  private final Object source;
  private final Map<String, SelectedField> selectedFields;
  private final Map<String, Object> context;

  public DataFetcherAttributes(String alias, Map<String, Object> arguments, Object source,
                               Map<String, SelectedField> selectedFields, Map<String, Object> context) {
    this.alias = alias;
    this.arguments = arguments;
    this.source = source;
    this.selectedFields = selectedFields;
    this.context = context;
  }

  public String getAlias() {
    return alias;
  }

  public Map<String, Object> getArguments() {
    return arguments;
  }

  public Object getSource() {
    return source;
  }

  public Map<String, SelectedField> getSelectedFields() {
    return selectedFields;
  }

  public Map<String, Object> getContext() {
    return context;
  }
}
