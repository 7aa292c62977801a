package org.mule.runtime.extension.api.runtime.operation;

/** Stand-in for the host's listener of the flow that runs an operation: called back once that flow is done. */
public interface FlowListener {

  void onComplete(Runnable handler);
}
