/*
 * Converts a SOAP partner search result into the extension's SearchResult tree, top-down: the
 * query id is copied, then each search record is mapped, and within it the record, the snippet and
 * the snippet's whole-field name/value pairs. The four overloads of map are picked by argument
 * type, and each builds only its own level before delegating to the next. The class holds no
 * state. The top-level argument must be non-null, because getQueryId is called on it directly.
 */
package org.mule.extension.salesforce.internal.mapper;

import com.sforce.soap.partner.NameValuePair;
import com.sforce.soap.partner.SearchRecord;
import com.sforce.soap.partner.SearchSnippet;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.mule.extension.salesforce.api.search.SearchResult;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class SearchResultMapper {

  /**
   * Maps a {@link com.sforce.soap.partner.SearchResult} object to a public {@link SearchResult} object exposed by the Extension.
   * 
   * @param searchResultFromSalesforce the {@link com.sforce.soap.partner.SearchResult} object returned by the SOAP API.
   * @return a {@link SearchResult} object exposed to the Extension client.
   */
  public SearchResult map(com.sforce.soap.partner.SearchResult searchResultFromSalesforce) {
    SearchResult searchResultExposedToClient = new SearchResult();
    searchResultExposedToClient.setQueryId(searchResultFromSalesforce.getQueryId());

    // A null records array leaves searchRecords unset on the result, while an empty array yields
    // an empty list.
    if (searchResultFromSalesforce.getSearchRecords() != null) {
      List<SearchResult.SearchRecord> searchRecordsExposedToClient = new ArrayList<>();
      for (SearchRecord searchRecordFromSalesforce : searchResultFromSalesforce.getSearchRecords()) {
        // Resolves to the private SearchRecord overload, which handles one record at a time.
        searchRecordsExposedToClient.add(map(searchRecordFromSalesforce));
      }
      searchResultExposedToClient.setSearchRecords(searchRecordsExposedToClient);
    }
    return searchResultExposedToClient;
  }

  private SearchResult.SearchRecord map(SearchRecord searchRecordFromSalesforce) {
    SearchResult.SearchRecord searchRecordExposedToClient = new SearchResult.SearchRecord();
    // Both the record and the snippet are optional, so each is mapped only when present.
    if (searchRecordFromSalesforce.getRecord() != null) {
      // The record is wrapped in a one-element array because the conversion utility works on
      // arrays, and element 0 of the returned list is the converted map.
      final List<Map<String, Object>> records =
          SalesforceUtils.convertSObjectsToListOfMap(new SObject[] {searchRecordFromSalesforce.getRecord()});
      // If the conversion yields a null or empty list, the record stays unset instead of failing
      // on get(0).
      if (!CollectionUtils.isEmpty(records)) {
        searchRecordExposedToClient.setRecord(records.get(0));
      }
    }
    if (searchRecordFromSalesforce.getSnippet() != null) {
      searchRecordExposedToClient.setSnippet(map(searchRecordFromSalesforce.getSnippet()));
    }

    return searchRecordExposedToClient;
  }

  private SearchResult.SearchRecord.SearchSnippet map(SearchSnippet searchSnippetFromSalesforce) {
    SearchResult.SearchRecord.SearchSnippet searchSnippetExposedToClient = new SearchResult.SearchRecord.SearchSnippet();
    searchSnippetExposedToClient.setText(searchSnippetFromSalesforce.getText());
    // Unlike the search records, an empty wholeFields array also leaves the list unset, so clients
    // see null rather than an empty list.
    if (searchSnippetFromSalesforce.getWholeFields() != null && searchSnippetFromSalesforce.getWholeFields().length > 0) {
      List<SearchResult.SearchRecord.SearchSnippet.NameValuePair> nameValuePairsExposedToClient = new ArrayList<>();
      for (NameValuePair nameValuePairFromSalesforce : searchSnippetFromSalesforce.getWholeFields()) {
        nameValuePairsExposedToClient.add(map(nameValuePairFromSalesforce));
      }
      searchSnippetExposedToClient.setWholeFields(nameValuePairsExposedToClient);
    }
    return searchSnippetExposedToClient;
  }

  /**
   * The name and value are copied unchanged, with no conversion of the value.
   */
  private SearchResult.SearchRecord.SearchSnippet.NameValuePair map(NameValuePair wholeFieldFromSalesforce) {
    SearchResult.SearchRecord.SearchSnippet.NameValuePair nameValuePairExposedToClient = new SearchResult.SearchRecord.SearchSnippet.NameValuePair();
    nameValuePairExposedToClient.setName(wholeFieldFromSalesforce.getName());
    nameValuePairExposedToClient.setValue(wholeFieldFromSalesforce.getValue());
    return nameValuePairExposedToClient;
  }

}
