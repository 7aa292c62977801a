/*
 * Contract for turning one raw field value into its converted form.
 */
package org.mule.extension.salesforce.internal.datasense.util.converter;

import org.jetbrains.annotations.Nullable;

public interface ValueConverter {

  @Nullable
  Object convertValue(@Nullable Object valueAsObject);
}
