/*
 * Message-level binding, stored per channel path by BindingsFactory.
 */
package org.mule.extension.async.apikit.internal.bindings.message;

import org.mule.extension.async.apikit.internal.bindings.AsyncBinding;

public abstract class AsyncMessageBinding implements AsyncBinding {

}
