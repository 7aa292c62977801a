/*
 * Holds the five edit lists shared by format-specific injectors and runs the common file and
 * library search only when at least one list is non-empty.
 */
package com.valrino.software.qflex.mule.analytics.injection;

import java.util.List;
import java.util.Map;

public abstract class KeyValueInjector extends FormattedUpdatingInjector {

  protected List<Map<String, Object>> updates;
  protected List<Map<String, Object>> inserts;
  protected List<Map<String, Object>> upserts;
  protected List<Map<String, Object>> addItems;
  protected List<String> removals;

  @Override
  protected void getProperties() {
    // The parent reads targetPath and the search patterns first.
    super.getProperties();

    updates = (List) parameters.get("updates");
    inserts = (List) parameters.get("inserts");
    upserts = (List) parameters.get("upserts");
    addItems = (List) parameters.get("addItems");
    removals = (List) parameters.get("removals");
  }

  @Override
  protected void make() throws Exception {
    // With nothing to apply, no files are read and no libraries are extracted.
    if ((updates == null || updates.size() == 0) &&
        (inserts == null || inserts.size() == 0) &&
        (upserts == null || upserts.size() == 0) &&
        (addItems == null || addItems.size() == 0) &&
        (removals == null || removals.size() == 0))
      return;

    process();
  }

}
