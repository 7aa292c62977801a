/*
 * Rewrites a properties file as a list of text lines. The constructor stores the parameters and
 * calls the inherited getProperties before any file is processed. makeForFile then applies the
 * inherited lists in a fixed order, updates, inserts, upserts and then removals, and joins the
 * lines again. find locates a key by the text before the first '=' or ':', skipping blank and
 * comment lines. change rewrites that line or appends a new one, and a null result from
 * makeForFile means nothing changed.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Applies updates, inserts, upserts and removals to a .properties file line by line, so comments
 * and the order of untouched lines stay as they are.
 */
public class JavaPropertiesInjector extends KeyValueInjector {

  public JavaPropertiesInjector(Map<String, Object> parameters) {
    this.parameters = parameters;
    // Called right after the assignment, so the parameters are already in place.
    getProperties();
  }

  @Override
  protected byte[] makeForFile(byte[] fileContents, FileMetadata fileMetadata) throws Exception {
    if (fileContents == null)
      return null;

    boolean fileChanged = false;

    // Splits on LF or CRLF with limit -1, so a final newline leaves a trailing empty element.
    // Joining with "\n" later turns CRLF files into LF.
    List<String> lines = new ArrayList<>(List.of(new String(fileContents, StandardCharsets.UTF_8).split("\r?\n", -1)));

    // The non-short-circuit | makes every list run even after an earlier list has changed the
    // file.
    if (updates != null)
      fileChanged = fileChanged | change(lines, updates, true, true);

    if (inserts != null)
      fileChanged = fileChanged | change(lines, inserts, true, false);

    if (upserts != null)
      fileChanged = fileChanged | change(lines, upserts, false, false);

    // Each listed key removes only its first matching line. A key present twice in the file must
    // be listed twice to remove both lines.
    if (removals != null) {
      for (String key : removals) {
        int index = find(lines, key);

        if (index >= 0) {
          lines.remove(index);

          fileChanged = true;
        }
      }
    }

    // An empty file with nothing to change also returns null.
    if (fileChanged)
      return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
    else
      return null;
  }

  /**
   * Same rules as the JSON injector: update needs an existing key, insert a missing one, upsert
   * writes always.
   */
  private boolean change(List<String> lines, List<Map<String, Object>> changes, boolean check, boolean update) {
    boolean changed = false;

    for (Map<String, Object> change : changes) {
      String key = (String) change.get("path");

      Object value = change.get("value");

      if (key == null || key.isEmpty())
        continue;

      int index = find(lines, key);

      // Update skips missing keys, insert skips present ones, and upsert passes check=false and
      // never skips. For example, an insert of an existing key keeps its old value.
      if (check && (update ? index < 0 : index >= 0))
        continue;

      // A null value writes "key=". The value's toString is written with no escaping.
      String line = key + "=" + (value == null ? "" : value);

      if (index >= 0) {
        // The whole line is replaced, so spacing and the separator are lost. For example, "a : 1"
        // becomes "a=2".
        lines.set(index, line);
      }
      else {
        // Appended before the trailing empty line that a final newline leaves.
        int end = (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) ? lines.size() - 1 : lines.size();
        lines.add(end, line);
      }

      changed = true;
    }

    return changed;
  }

  private int find(List<String> lines, String key) {
    for (int index = 0; index < lines.size(); index++) {
      String line = lines.get(index).trim();

      if (line.isEmpty() || line.startsWith("#") || line.startsWith("!"))
        continue;

      // The separator is the earlier of the first '=' and the first ':'. Whitespace separators and
      // backslash escapes are not considered, so a line "a b" has the key "a b", and keys are
      // compared exactly, including case.
      int separator = line.length();
      for (char c : new char[] {'=', ':'}) {
        int at = line.indexOf(c);
        if (at >= 0 && at < separator)
          separator = at;
      }

      if (line.substring(0, separator).trim().equals(key))
        return index;
    }

    return -1;
  }

}
