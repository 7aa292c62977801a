/*
 * Copies a Partner API deleted-records answer into the Extension result, turning each Calendar
 * into a LocalDateTime read in UTC through toLocalDateTime. Deleted records keep their order and
 * index.
 */
package org.mule.extension.salesforce.internal.mapper;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;

import org.mule.extension.salesforce.api.utility.DeletedRecord;
import org.mule.extension.salesforce.api.utility.GetDeletedResult;

/**
 * Maps the deleted records of the Partner API to the {@link GetDeletedResult} exposed by the Extension; dates are given in
 * UTC.
 */
public class GetDeletedResultMapper {

  public GetDeletedResult map(com.sforce.soap.partner.GetDeletedResult getDeletedResultFromSalesforce) {
    GetDeletedResult result = new GetDeletedResult();
    result.setEarliestDateAvailable(toLocalDateTime(getDeletedResultFromSalesforce.getEarliestDateAvailable()));
    result.setLatestDateCovered(toLocalDateTime(getDeletedResultFromSalesforce.getLatestDateCovered()));
    com.sforce.soap.partner.DeletedRecord[] deletedRecordsFromSalesforce = getDeletedResultFromSalesforce.getDeletedRecords();
    // Makes one output record per source record, at the same index, holding only the id and the
    // deletion date.
    DeletedRecord[] deletedRecords = new DeletedRecord[deletedRecordsFromSalesforce.length];
    for (int i = 0; i < deletedRecords.length; i++) {
      deletedRecords[i] = new DeletedRecord();
      deletedRecords[i].setId(deletedRecordsFromSalesforce[i].getId());
      deletedRecords[i].setDeletedDate(toLocalDateTime(deletedRecordsFromSalesforce[i].getDeletedDate()));
    }
    result.setDeletedRecords(deletedRecords);
    return result;
  }

  private LocalDateTime toLocalDateTime(Calendar calendar) {
    // The Calendar's instant is read at offset UTC, so its own zone is dropped: 10:00 at +02:00
    // becomes 08:00. A null calendar gives null.
    return calendar == null ? null : LocalDateTime.ofInstant(calendar.toInstant(), ZoneOffset.UTC);
  }
}
