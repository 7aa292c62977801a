/*
 * Binds the shared queue-polling source to the bucket's ObjectRemoved events, tagging its queue
 * and notification entry names with DELETED so they stay apart from other triggers on the bucket.
 */
package org.mule.extension.s3.internal.source;

import com.amazonaws.services.s3.model.S3Event;

import java.util.EnumSet;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias(value = "deleted-object-trigger", description = "Listener for deleted objects.")
@DisplayName("On Deleted Object")
public class DeletedObjectSource extends AbstractObjectSource {

  @Override
  String triggerType() {
    return "DELETED";
  }

  @Override
  EnumSet<S3Event> triggerEvents() {
    return EnumSet.of(S3Event.ObjectRemoved);
  }

}
