/*
 * Resolves template expressions inside a nested parameter map, using the map's own values as the
 * data. flatten builds a lookup that holds each nested map entry under a dotted name. evaluate
 * then repeatedly walks the original structure, replacing strings that contain interpolation
 * syntax with their evaluated text. Replaced values are written back into the flat lookup as the
 * walk proceeds, so later references can see them.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import com.valrino.software.qflex.mule.analytics.utils.FreemarkerTemplateEvaluator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Parameters {

  public static Map<String, Object> flatten(Map<String, Object> parameters) {
    //writes flattened parameters into resulting map

    Map<String, Object> flattenedParameters = new HashMap<>();

    flattenPartLevel(null, parameters, flattenedParameters);

    return flattenedParameters;
  }

  private static void flattenPartLevel(String rootFlatName, Map<String, Object> parametersPartLevel, Map<String, Object> flattenedParameters) {
    //process one slice of parameters

    for (String name: parametersPartLevel.keySet()) {
      Object value = parametersPartLevel.get(name);

      String fullFlatName = (rootFlatName != null) ? (rootFlatName + "." + name) : name; //initial slice keeps plain names, sub-slices are with concatenated names

      // A nested map is stored under its own name and its entries again under dotted names;
      // {prop3:{subprop1:"value3"}} gives "prop3" and "prop3.subprop1". Lists are not descended.
      flattenedParameters.put(fullFlatName, value);

      if (value instanceof Map)
        flattenPartLevel(fullFlatName, (Map) value, flattenedParameters); //putting contents into the same main map
    }
  }

  public static void evaluate(Map<String, Object> parameters) {
    //evaluates the parameters from itself, in the same map

    Map<String, Object> flattenedParameters = flatten(parameters);

    boolean changed = true;

    // Each pass can resolve one more link in a chain of references; the loop stops at the first
    // pass with no replacement, and at most 10 passes run.
    for (int iteration = 0; iteration < 10; iteration++) {
      changed = evaluatePartMap(null, true, parameters, flattenedParameters);

      if (!changed)
        break;
    }
  }

  private static boolean evaluatePartMap(String rootFlatName, boolean canFlatten, Map<String, Object> parametersPartMap, Map<String, Object> flattenedParameters) {
    //process one iteration

    boolean changed = false;

    for (String name: parametersPartMap.keySet()) {
      Object value = parametersPartMap.get(name);

      String fullFlatName = (rootFlatName != null) ? (rootFlatName + "." + name) : name; //initial slice keeps plain names, sub-slices are with concatenated names

      if (value instanceof String) {
        if (FreemarkerTemplateEvaluator.hasInterpolationSyntaxForString((String) value)) {
          try {
            String newValue = FreemarkerTemplateEvaluator.evaluateStringToString((String) value, flattenedParameters);

            // Replacing the value of an existing key leaves the key set unchanged, so iterating it
            // here stays valid.
            parametersPartMap.put(name, newValue);

            changed = true;

            //need to update the collection of flattened parameters, so that it became the source for subsequent evaluations...

            if (canFlatten)
              flattenedParameters.put(fullFlatName, newValue);
          }
          catch (Exception e) {
            // A failed evaluation keeps the original string and does not count as a change.
            e.printStackTrace();
          }
        }
      }
      else if (value instanceof Map) {
        changed |= evaluatePartMap(fullFlatName, canFlatten, (Map) value, flattenedParameters);
      }
      else if (value instanceof List) {
        changed |= evaluatePartList((List) value, flattenedParameters);
      }
    }

    return changed;
  }

  private static boolean evaluatePartList(List<Object> parametersPartList, Map<String, Object> flattenedParameters) {
    //process one iteration

    boolean changed = false;

    for (int index = 0; index < parametersPartList.size(); index++) {
      Object item = parametersPartList.get(index);

      if (item instanceof String) {
        if (FreemarkerTemplateEvaluator.hasInterpolationSyntaxForString((String) item)) {
          try {
            String newValue = FreemarkerTemplateEvaluator.evaluateStringToString((String) item, flattenedParameters);

            parametersPartList.set(index, newValue);

            changed = true;
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      else if (item instanceof Map) { //we don't update flattened parameters for nested objects in lists
        // With a null root name, entries of a map inside a list would be flattened under bare
        // names and overwrite top-level keys.
        changed |= evaluatePartMap(null, false, (Map) item, flattenedParameters);
      }
      else if (item instanceof List) {
        changed |= evaluatePartList((List) item, flattenedParameters);
      }
    }

    return changed;
  }

  public static void main(String[] args) {
    //test

    Map<String, Object> parameters = new HashMap<>();

    parameters.put("prop1", "value1");
    // With FreeMarker's square-bracket syntax, "[=prop1]" resolves to "value1" in the first pass.
    parameters.put("prop2", "[=prop1]");

    Map<String, Object> subMap = new HashMap<>();
    subMap.put("subprop1", "value3");
    subMap.put("subprop2", "value4");
    parameters.put("prop3", subMap);

    List<Object> updates = new ArrayList<>();
    Map<String, Object> updateEntry = new HashMap<>();
    // Both the path and the value of this entry are templates; because the entry is a map inside a
    // list, they resolve against the top-level lookup without being added to it, so the value
    // becomes "CVB" even though prop4 is put later.
    updateEntry.put("path", "[=prop1]");
    updateEntry.put("value", "[=prop4]");
    updates.add(updateEntry);
    parameters.put("updates", updates);

    parameters.put("prop4", "CVB");

    evaluate(parameters);
  }

}
