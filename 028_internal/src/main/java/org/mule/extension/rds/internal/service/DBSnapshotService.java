package org.mule.extension.rds.internal.service;

import java.util.List;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.rds.api.model.DBSnapshot;
import org.mule.extension.rds.api.model.Tag;

/**
 * Snapshot operations. Returned models show the snapshot as reported when the call returned, so a
 * new snapshot is usually still being created. Snapshot identifiers allow up to 255 characters and
 * instance identifiers only 63, so one can't be assumed to fit the other's field.
 */
public interface DBSnapshotService extends ConnectorService {

  /**
   * Creates a DB Snapshot. The source DBInstance must be in the "available" state.
   *
   * @param dbSnapshotIdentifier   The identifier for the DB Snapshot.
   *                               Constraints:
   *                               Can't be null, empty, or blank.
   *                               Must contain from 1 to 255 alphanumeric characters or hyphens.
   *                               First character must be a letter.
   *                               Can't end with a hyphen or contain two consecutive hyphens.
   *                               Example: my-snapshot-id
   * @param dbInstanceIdentifier The DBInstance identifier. This is the unique key that identifies a DB Instance.
   *                             This parameter isn't case sensitive.
   *                             Constraints:
   *                             Must contain from 1 to 63 alphanumeric characters or hyphens.
   *                             First character must be a letter.
   *                             Can't end with a hyphen or contain two consecutive hyphens.
   *                             Example: mydbinstance
   * @param tags                 A list of tags.
   * @return The new DB Snapshot.
   */
  DBSnapshot createDBSnapshot(String dbSnapshotIdentifier, String dbInstanceIdentifier, List<Tag> tags);

  /**
   * Deletes a DB Snapshot. If the snapshot is being copied, the copy operation is terminated.
   *
   * @param dbSnapshotIdentifier The DBSnapshot identifier.
   * @return The deleted DB Snapshot
   */
  DBSnapshot deleteDBSnapshot(String dbSnapshotIdentifier);

  /**
   * Updates a manual DB Snapshot with a new engine version. The snapshot can be encrypted or unencrypted, but not shared or
   * public. Amazon RDS supports upgrading DB snapshots for MySQL, Oracle, and PostgreSQL.
   *
   * @param dbSnapshotIdentifier The identifier for the DB snapshot to modify the version of.
   * @param engineVersion        The engine version to updgrade the DB snapshot to.
   * @return The modified DB Snapshot.
   */
  DBSnapshot modifyDBSnapshot(String dbSnapshotIdentifier, String engineVersion);

}
