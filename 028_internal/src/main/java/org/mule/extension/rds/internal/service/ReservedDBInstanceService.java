package org.mule.extension.rds.internal.service;

import java.util.List;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.rds.api.model.ReservedDBInstance;
import org.mule.extension.rds.api.model.Tag;

/**
 * A purchase is billed, and no operation here reverses it. count is boxed, so null can reach an
 * implementation.
 */
public interface ReservedDBInstanceService extends ConnectorService {

  /**
   * Purchases a reserved DB Instance offering.
   *
   * @param offerId The ID of the reserved DB Instance offering to purchase.
   *                Example: 438012d3-4052-4cc7-b2e3-8d3372e0e706.
   * @param count   The number of instances to reserve.
   * @param name    Customer-specified identifier to track this reservation.
   *                Example: myreservationID.
   * @param tags    The tags to associate with this DB instance.
   * @return The purchased reserved DB Instance.
   */
  ReservedDBInstance purchaseReservedDBInstancesOffering(String offerId, Integer count, String name, List<Tag> tags);

}
