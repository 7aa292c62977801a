package org.mule.runtime.extension.api.client.source;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;

/** Stand-in for the host's handle on a source started through the extensions client. */
public interface SourceHandler extends Startable, Stoppable, Disposable {
}
