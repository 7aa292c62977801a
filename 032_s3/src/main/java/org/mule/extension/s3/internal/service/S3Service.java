/*
 * Shared service contract for the S3 connector, adding nothing to ConnectorService.
 */
package org.mule.extension.s3.internal.service;

import org.mule.connectors.commons.template.service.ConnectorService;

public interface S3Service extends ConnectorService {

}
