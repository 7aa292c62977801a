/*
 * Emits directory entries whose modification timestamp is at or after the watermark, using the
 * spelling that matches the directory detected at start.
 */
package org.mule.extension.ldap.internal.sources;

import org.mule.extension.ldap.internal.metadata.LDAPEntryObjectClassMetadataResolver;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias(value = "modified-objects", description = "Listener for modified objects.")
@DisplayName("On Modified Objects")
@MetadataScope(outputResolver = LDAPEntryObjectClassMetadataResolver.class)
public class ModifiedObjectSource extends AbstractSource {

  private static final String MODIFIED_TIMESTAMP = "modifyTimestamp";
  private static final String MODIFIED_TIMESTAMP_AD = "modifyTimeStamp";

  /**
   * Returns "modifyTimeStamp" once doStart has flagged Active Directory, otherwise
   * "modifyTimestamp"; the two differ only in the case of the S.
   */
  @Override
  protected String getWatermarkField() {
    if (isActiveDirectory()) {
      return MODIFIED_TIMESTAMP_AD;
    }
    return MODIFIED_TIMESTAMP;
  }

}
