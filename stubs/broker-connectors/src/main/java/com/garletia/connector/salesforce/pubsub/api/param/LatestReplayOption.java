package com.garletia.connector.salesforce.pubsub.api.param;

/** Stand-in for the Salesforce Pub/Sub connector's replay option that receives only events published from now on. */
public class LatestReplayOption {
}
