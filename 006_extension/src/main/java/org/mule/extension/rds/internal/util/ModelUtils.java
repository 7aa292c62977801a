/*
 * Static null and emptiness checks over three values at once; the private constructor blocks
 * instantiation.
 */
package org.mule.extension.rds.internal.util;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public class ModelUtils {

    private ModelUtils() {
    }

    public static boolean areAllNull(@Nullable Object obj1, @Nullable Object obj2, @Nullable Object obj3) {
        return (obj1 == null && obj2 == null && obj3 == null);
    }

    /**
     * A null collection counts as empty, so this returns false only when all three are null or
     * empty.
     */
    public static boolean isAnyoneNotEmpty(Collection<?> coll1, Collection<?> coll2, Collection<?> coll3) {
        return (coll1 != null && !coll1.isEmpty()) || (coll2 != null && !coll2.isEmpty()) || (coll3 != null && !coll3.isEmpty());
    }


}
