/*
 * Adds no fields of its own. It only passes the channel name, channel parameters, server name and
 * protocol to the base class, and it declares itself Serializable.
 */
package org.mule.extension.async.apikit.api.attributes;

import java.io.Serializable;
import java.util.Map;

public class SalesforcePubSubAttributes extends AsyncMessageAttributes implements Serializable {

  public SalesforcePubSubAttributes() {
    super();
  }

  public SalesforcePubSubAttributes(String channelName, Map<String, String> channelParameters, String serverName,
                                    String protocol) {
    super(channelName, channelParameters, serverName, protocol);
  }

}
