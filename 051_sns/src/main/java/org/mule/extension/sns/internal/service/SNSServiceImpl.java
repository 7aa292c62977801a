/*
 * Passes the SNS configuration and connection to the generic connector-service base class and adds
 * no behaviour of its own.
 */
package org.mule.extension.sns.internal.service;

import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.sns.internal.config.SNSConfiguration;
import org.mule.extension.sns.internal.connection.SNSConnection;

/**
 * Default implementation of the SNS connector service.
 */
public class SNSServiceImpl extends DefaultConnectorService<SNSConfiguration, SNSConnection> implements SNSService {

  /**
   * Both arguments go to the base class unchanged, and nothing here checks them for null.
   */
  public SNSServiceImpl(SNSConfiguration config, SNSConnection connection) {
    super(config, connection);
  }
}
