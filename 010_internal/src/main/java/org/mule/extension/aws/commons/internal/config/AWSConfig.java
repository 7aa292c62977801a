/*
 * Empty connector configuration that adds nothing to ConnectorConfig.
 */
package org.mule.extension.aws.commons.internal.config;

import org.mule.connectors.commons.template.config.ConnectorConfig;

public class AWSConfig implements ConnectorConfig {
}
