/*
 * Holds the two advanced connection settings shared by the connection providers: an optional
 * endpoint URL for S3 compatible storage and a global bucket access flag that defaults to false.
 * The runtime fills the fields from the annotations, or callers use the two-argument constructor,
 * and the providers read both values through the getters when they configure their client
 * builders.
 */
package org.mule.extension.s3.internal.config.group;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class AdditionalParameterGroup {

   /**
    * Stays null when left blank, and the providers take that null as the signal to use the
    * parent's region setup instead of a custom endpoint.
    */
   @Parameter
   @DisplayName("S3 Compatible Storage URL")
   @Optional
   @Placement(order = 1, tab = Placement.ADVANCED_TAB)
   @Summary("The URL to connect to in case an S3 compatible storage is used. If blank, the default AWS S3 one will be used.")
   @Example("https://s3.us-east-1.amazonaws.com")
   private String storageUrl;

   @Parameter
   @DisplayName("Force Global Bucket Access")
   @Optional(defaultValue = "false")
   @Placement(order = 2, tab = Placement.ADVANCED_TAB)
   @Summary("Any bucket-related operations invoked against a client with this option enabled will potentially be executed against other regions than the one configured in the client in order to succeed.")
   private boolean forceGlobalBucketAccess;

   /**
    * Needed so the runtime can create the group before it injects the annotated fields.
    */
   public AdditionalParameterGroup() {}

   public AdditionalParameterGroup(String storageUrl, boolean forceGlobalBucketAccess) {
      this.storageUrl = storageUrl;
      this.forceGlobalBucketAccess = forceGlobalBucketAccess;
   }

   public boolean isForceGlobalBucketAccess() {
      return forceGlobalBucketAccess;
   }

   public String getStorageUrl() {
      return storageUrl;
   }
}
