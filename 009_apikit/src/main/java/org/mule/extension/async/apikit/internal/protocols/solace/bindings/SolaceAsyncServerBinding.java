/*
 * Wraps a Solace server binding that carries no settings: the constructor ignores its argument, so
 * the instance keeps no state of its own.
 */
package org.mule.extension.async.apikit.internal.protocols.solace.bindings;

import amf.apicontract.client.platform.model.domain.bindings.solace.SolaceServerBinding;

import org.mule.extension.async.apikit.internal.protocols.bindings.AsyncServerBinding;

public class SolaceAsyncServerBinding extends AsyncServerBinding {

  public SolaceAsyncServerBinding(SolaceServerBinding solaceServerBinding) {}
}
