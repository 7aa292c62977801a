/*
 * Holds the settings a Bayeux long-polling client needs. The constructor builds the CometD
 * endpoint URL from a base URL and an API version, and fills a map of long-polling options that
 * the streaming client copies into its transport. The public key constants name fields of received
 * event data.
 */
package org.mule.extension.salesforce.internal.service.streaming;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Bayeux protocol parameters.
 */
public class BayeuxParameters {

  // Event Data Keys
  public static final String CHANNEL = "channel";
  public static final String REPLAY_ID = "replayId";
  public static final String EVENT = "event";
  public static final String SOBJECT = "sobject";

  /**
   * Used when the caller passes null or zero, and stored under "maxMessageSize" in the
   * long-polling options.
   */
  private static final long DEFAULT_MAX_MESSAGE_SIZE = 26214400;
  private static final int DEFAULT_LONG_POLLING_TIMEOUT = 120000;
  private static final String COMETD_REPLAY = "/cometd/";
  private static final String COMETD_REPLAY_OLD = "/cometd/replay/";

  private final Map<String, Object> longPollingOptions = new HashMap<>();
  private final URL endpoint;
  private final String username;

  public BayeuxParameters(String enterpriseUrl, Double apiVersion, String username, Long maxMessageSize) {
    this.username = username;
    // Null and zero both select the default, while a negative value is kept as given.
    if (maxMessageSize == null || maxMessageSize == 0) {
      maxMessageSize = DEFAULT_MAX_MESSAGE_SIZE;
    }
    longPollingOptions.put("maxMessageSize", maxMessageSize);
    longPollingOptions.put("maxNetworkDelay", DEFAULT_LONG_POLLING_TIMEOUT);

    try {
      String cometdEndpoint;
      // cometd endpoint has been changed to cometd/{version}, not cometd/replay/{version}.
      if (apiVersion < 37.0) {
        cometdEndpoint = COMETD_REPLAY_OLD;
      } else {
        cometdEndpoint = COMETD_REPLAY;
      }
      endpoint = new URL(enterpriseUrl + cometdEndpoint + apiVersion.toString());
    } catch (MalformedURLException e) {
      // A malformed URL is rethrown unchecked, so the constructor declares no checked exception.
      throw new IllegalArgumentException(String.format("Unable to create url: %s:%s", enterpriseUrl, apiVersion), e);
    }
  }

  /**
   * Returns the live map, not a copy, so changes made by a caller affect later readers.
   */
  public Map<String, Object> getLongPollingOptions() {
    return longPollingOptions;
  }

  public URL getEndpoint() {
    return endpoint;
  }

  public String getUsername() {
    return username;
  }
}
