/*
 * Supplies the DELETED type label and the ObjectRemoved event set to AbstractObjectTrigger, so the
 * shared queue and notification setup delivers removal events under its own queue and entry names.
 */
package org.mule.extension.s3.internal.source;

import com.amazonaws.services.s3.model.S3Event;

import java.util.EnumSet;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * S3 message source to listen for deleted objects.
 *
 */
@Alias(value = "deleted-object-trigger", description = "Listener for deleted objects.")
@DisplayName("On Deleted Object")
public class DeletedObjectTrigger extends AbstractObjectTrigger {

  @Override
  String triggerType() {
    return "DELETED";
  }

  @Override
  EnumSet<S3Event> triggerEvents() {
    return EnumSet.of(S3Event.ObjectRemoved);
  }

}
