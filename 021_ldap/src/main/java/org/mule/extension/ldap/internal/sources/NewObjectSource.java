/*
 * Emits directory entries whose creation timestamp is at or after the watermark, using the
 * spelling that matches the directory detected at start.
 */
package org.mule.extension.ldap.internal.sources;

import org.mule.extension.ldap.internal.metadata.LDAPEntryObjectClassMetadataResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias(value = "new-objects", description = "Listener for new objects.")
@DisplayName("On New Objects")
@MetadataScope(outputResolver = LDAPEntryObjectClassMetadataResolver.class)
public class NewObjectSource extends AbstractSource {

  private static final String CREATED_TIMESTAMP = "createTimestamp";
  private static final String CREATED_TIMESTAMP_AD = "createTimeStamp";

  /**
   * Returns "createTimeStamp" when Active Directory was detected, otherwise "createTimestamp"; the
   * choice follows the flag doStart sets.
   */
  @Override
  protected String getWatermarkField() {
    if (isActiveDirectory()) {
      return CREATED_TIMESTAMP_AD;
    }
    return CREATED_TIMESTAMP;
  }
}
