package org.mule.extension.rds.internal.util;

import java.util.Collection;

public class ModelUtils {

  /**
   * Private so this static-only helper class is never instantiated.
   */
  private ModelUtils() {
    // do nothing
  }

  /**
   * Indicates whether all parameters are null.
   *
   * @param obj1 The first object to test.
   * @param obj2 The second object to test.
   * @param obj3 The third object to test.
   *
   * @return True if all objects are null.
   */
  public static boolean areAllNull(Object obj1, Object obj2, Object obj3) {
    if (obj1 == null && obj2 == null && obj3 == null)
      return true;
    return false;
  }

  /**
   * Indicates whether any of the parameters have at least one item in it.
   *
   * @param coll1 The first collection to test.
   * @param coll2 The second collection to test.
   * @param coll3 The third collection to test.
   *
   * @return True if any collection has at least one item in it.
   */
  public static boolean isAnyoneNotEmpty(Collection<?> coll1, Collection<?> coll2, Collection<?> coll3) {
    // && binds tighter than ||, so each collection counts only when it is non-null and non-empty.
    // Three null or empty collections give false.
    return (coll1 != null && !coll1.isEmpty() || coll2 != null && !coll2.isEmpty() || coll3 != null && !coll3.isEmpty());
  }
}
