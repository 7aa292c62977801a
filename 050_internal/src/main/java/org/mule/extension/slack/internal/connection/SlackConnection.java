package org.mule.extension.slack.internal.connection;

/**
 * The connection to Slack that value providers receive.
 */
public class SlackConnection {

}
