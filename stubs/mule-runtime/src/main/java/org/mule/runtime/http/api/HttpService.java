package org.mule.runtime.http.api;

import org.mule.runtime.http.api.client.HttpClientFactory;

/** Stand-in for the host's HTTP service: hands out HTTP clients. */
public interface HttpService {

  HttpClientFactory getClientFactory();
}
