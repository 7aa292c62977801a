/*
 * Edits a JSON file held as UTF-8 bytes through JsonPath, applying the parameter lists in a fixed
 * order: updates, inserts, upserts, item appends, then removals. Each path from the parameters is
 * prefixed with "$." so it is written relative to the document root. Returns pretty-printed bytes
 * when anything changed and null otherwise, which the caller takes as leaving the file alone.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.internal.JsonFormatter;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class JsonInjector extends KeyValueInjector {

  public JsonInjector(Map<String, Object> parameters) {
    this.parameters = parameters;
    getProperties();
  }

  @Override
  protected byte[] makeForFile(byte[] fileContents, FileMetadata fileMetadata) throws Exception {
    if (fileContents == null || fileContents.length == 0)
      return null;

    boolean fileChanged = false;

    // Decoding here and encoding on write both use UTF-8.
    DocumentContext doc = JsonPath.parse(new String(fileContents, StandardCharsets.UTF_8));

    //process

    if (updates != null)
      fileChanged = fileChanged | change(doc, updates, true, true);

    // The non-short-circuit | makes each step run even after an earlier one has already changed
    // the document.
    if (inserts != null)
      fileChanged = fileChanged | change(doc, inserts, true, false);

    if (upserts != null)
      fileChanged = fileChanged | change(doc, upserts, false, false);

    if (addItems != null)
      fileChanged = fileChanged | addItems(doc, addItems);

    if (removals != null) {
      for (String pth : removals) {
        // Each removal marks the file changed, whether or not the path was present.
        doc.delete("$." + pth, new Predicate[0]);

        fileChanged = true;
      }
    }

    //write back file contents

    if (fileChanged)
      return JsonFormatter.prettyPrint(doc.jsonString()).getBytes(StandardCharsets.UTF_8);
    else
      return null;
  }

  /**
   * check and update select the mode: updates need an existing value, inserts need none, and
   * upserts (check false) write either way.
   */
  private boolean change(DocumentContext doc, List<Map<String, Object>> changes, boolean check, boolean update) {
    boolean changed = false;

    for (Map<String, Object> change : changes) {
      String path = (String) change.get("path");

      Object newValue = change.get("value");

      if (path == null || path.isEmpty())
        continue;

      path = "$." + path;

      Object oldValue = null;

      try {
        // A missing path throws PathNotFoundException, which leaves oldValue null; a present JSON
        // null also reads as null, so it counts as absent.
        oldValue = doc.read(path, new Predicate[0]);
      } catch (PathNotFoundException e) {
      }

      if (check) {
        if (update) { //update
          if (oldValue == null) //property must already exist
            continue;
        } else { //insert
          if (oldValue != null) //property must not yet exist
            continue;
        }
      }

      if (oldValue != null)
        doc.delete(path, new Predicate[0]);

      //putting the value under its key in the parent node

      int index = path.lastIndexOf('.');
      // For "server.port" the path "$.server.port" splits into parent "$.server" and key "port"; a
      // top-level "name" gives parent "$" and key "name".
      String parentPath = path.substring(0, index);
      String key = path.substring(index + 1);

      doc.put(parentPath, key, newValue, new Predicate[0]);

      changed = true;
    }

    return changed;
  }

  private boolean addItems(DocumentContext doc, List<Map<String, Object>> addItems) {
    boolean changed = false;

    for (Map<String, Object> addItem : addItems) {
      String path = (String) addItem.get("path");

      Object item = addItem.get("value");

      if (path == null || path.isEmpty())
        continue;

      path = "$." + path;

      Object value = null;

      try {
        value = doc.read(path, new Predicate[0]);
      } catch (PathNotFoundException e) {
      }

      // Only a path that resolves to a list gets the item appended; anything else is skipped
      // without error.
      if (value != null && value instanceof java.util.List) {
        ((java.util.List) value).add(item);

        changed = true;
      }
    }

    return changed;
  }

}
