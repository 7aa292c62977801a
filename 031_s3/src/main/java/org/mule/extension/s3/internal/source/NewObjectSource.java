/*
 * Binds the shared queue-polling source to ObjectCreated events, so both new and overwritten
 * objects emit items. Its queue and notification entry names are tagged NEW to stay apart from
 * other triggers on the bucket.
 */
package org.mule.extension.s3.internal.source;

import com.amazonaws.services.s3.model.S3Event;

import java.util.EnumSet;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

@Alias(value = "new-object-trigger", description = "Listener for new and modified objects.")
@DisplayName("On New Object")
public class NewObjectSource extends AbstractObjectSource {

  @Override
  String triggerType() {
    return "NEW";
  }

  @Override
  EnumSet<S3Event> triggerEvents() {
    return EnumSet.of(S3Event.ObjectCreated);
  }

}
