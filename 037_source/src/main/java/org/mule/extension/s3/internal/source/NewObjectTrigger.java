/*
 * Supplies the NEW type label and the ObjectCreated event set to AbstractObjectTrigger, so the
 * shared queue and notification setup delivers creation events under its own queue and entry
 * names.
 */
package org.mule.extension.s3.internal.source;

import com.amazonaws.services.s3.model.S3Event;

import java.util.EnumSet;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * S3 message source to listen for new objects.
 *
 */
@Alias(value = "new-object-trigger", description = "Listener for new and modified objects.")
@DisplayName("On New Object")
public class NewObjectTrigger extends AbstractObjectTrigger {

  @Override
  String triggerType() {
    return "NEW";
  }

  @Override
  EnumSet<S3Event> triggerEvents() {
    return EnumSet.of(S3Event.ObjectCreated);
  }

}
