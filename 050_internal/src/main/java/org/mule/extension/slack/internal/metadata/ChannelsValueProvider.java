/*
 * Offers selectable values for a Mule extension parameter through the ValueProvider contract;
 * resolve returns a fresh empty set on each call, so no choices are listed.
 */
package org.mule.extension.slack.internal.metadata;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.mule.extension.slack.internal.connection.SlackConnection;
import org.mule.runtime.api.value.Value;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.values.ValueProvider;
import org.mule.runtime.extension.api.values.ValueResolvingException;

public class ChannelsValueProvider implements ValueProvider {

  @Inject
  ExpressionManager expressionManager;

  /**
   * The Mule runtime fills this with the active Slack connection before resolve runs.
   */
  @Connection
  SlackConnection slackConnection;

  @Override
  public Set<Value> resolve() throws ValueResolvingException {

    // A new mutable set is returned each call, never null, so callers get no shared state.
    return new HashSet<>();
  }
}
