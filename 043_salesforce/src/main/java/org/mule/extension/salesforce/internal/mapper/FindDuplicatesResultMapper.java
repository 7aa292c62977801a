/*
 * Turns the Partner API's duplicate-check answer into Extension types by walking down four levels:
 * each per-record result holds duplicate results, each duplicate result holds match results, and
 * each match result holds matched records. The public map drives the walk, and each private map
 * overload handles one level, building arrays of the same length and index so order is kept.
 * Top-level errors come straight from ResultMapperUtil, while match-result errors are re-copied by
 * mapErrors into the other Error class.
 */
package org.mule.extension.salesforce.internal.mapper;

import java.util.ArrayList;
import java.util.List;

import org.mule.extension.salesforce.api.utility.AdditionalInformationMap;
import org.mule.extension.salesforce.api.utility.DifferenceType;
import org.mule.extension.salesforce.api.utility.DuplicateResult;
import org.mule.extension.salesforce.api.utility.FieldDiff;
import org.mule.extension.salesforce.api.utility.FindDuplicatesResult;
import org.mule.extension.salesforce.api.utility.MatchRecord;
import org.mule.extension.salesforce.api.utility.MatchResult;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

import com.sforce.soap.partner.sobject.SObject;

/**
 * Maps the duplicates that the Partner API found for each record to the {@link FindDuplicatesResult}s exposed by the
 * Extension, keeping their order; matching records are given as maps.
 */
public class FindDuplicatesResultMapper {

  /**
   * Gives one output per input result, in the same order; success and errors are copied before the
   * nested duplicate results are built.
   */
  public List<FindDuplicatesResult> map(List<com.sforce.soap.partner.FindDuplicatesResult> resultsFromSalesforce) {
    List<FindDuplicatesResult> results = new ArrayList<>();
    for (com.sforce.soap.partner.FindDuplicatesResult fromSalesforce : resultsFromSalesforce) {
      FindDuplicatesResult result = new FindDuplicatesResult();
      result.setSuccess(fromSalesforce.isSuccess());
      result.setErrors(ResultMapperUtil.map(fromSalesforce.getErrors()));
      List<DuplicateResult> duplicateResults = new ArrayList<>();
      // Each duplicate result is handed to the overload below, which in turn maps its match
      // results.
      for (com.sforce.soap.partner.DuplicateResult duplicateFromSalesforce : fromSalesforce.getDuplicateResults()) {
        duplicateResults.add(map(duplicateFromSalesforce));
      }
      result.setDuplicateResults(duplicateResults);
      results.add(result);
    }
    return results;
  }

  private DuplicateResult map(com.sforce.soap.partner.DuplicateResult fromSalesforce) {
    DuplicateResult duplicateResult = new DuplicateResult();
    duplicateResult.setDuplicateRule(fromSalesforce.getDuplicateRule());
    duplicateResult.setDuplicateRuleEntityType(fromSalesforce.getDuplicateRuleEntityType());
    duplicateResult.setErrorMessage(fromSalesforce.getErrorMessage());
    duplicateResult.setAllowSave(fromSalesforce.isAllowSave());
    com.sforce.soap.partner.MatchResult[] matchResultsFromSalesforce = fromSalesforce.getMatchResults();
    // The output array has the input's length and is filled index by index, so match result i here
    // is built from match result i of the source.
    MatchResult[] matchResults = new MatchResult[matchResultsFromSalesforce.length];
    for (int i = 0; i < matchResults.length; i++) {
      matchResults[i] = map(matchResultsFromSalesforce[i]);
    }
    duplicateResult.setMatchResults(matchResults);
    return duplicateResult;
  }

  private MatchResult map(com.sforce.soap.partner.MatchResult fromSalesforce) {
    MatchResult matchResult = new MatchResult();
    matchResult.setEntityType(fromSalesforce.getEntityType());
    // MatchResult takes errors of the api Error class, so mapErrors copies the core errors from
    // ResultMapperUtil field by field, and the list is then turned into an array.
    matchResult.setErrors(mapErrors(fromSalesforce.getErrors()).toArray(new org.mule.extension.salesforce.api.Error[0]));
    matchResult.setMatchEngine(fromSalesforce.getMatchEngine());
    matchResult.setRule(fromSalesforce.getRule());
    matchResult.setSize(fromSalesforce.getSize());
    matchResult.setSuccess(fromSalesforce.isSuccess());
    com.sforce.soap.partner.MatchRecord[] matchRecordsFromSalesforce = fromSalesforce.getMatchRecords();
    MatchRecord[] matchRecords = new MatchRecord[matchRecordsFromSalesforce.length];
    for (int i = 0; i < matchRecords.length; i++) {
      matchRecords[i] = map(matchRecordsFromSalesforce[i]);
    }
    matchResult.setMatchRecords(matchRecords);
    return matchResult;
  }

  private MatchRecord map(com.sforce.soap.partner.MatchRecord fromSalesforce) {
    MatchRecord matchRecord = new MatchRecord();
    matchRecord.setMatchConfidence(fromSalesforce.getMatchConfidence());
    // A match record without a record keeps its record unset instead of being converted.
    if (fromSalesforce.getRecord() != null) {
      // The conversion helper works on arrays, so the single record is wrapped in a one-element
      // array and the first, and only, map of the returned list is taken.
      matchRecord.setRecord(SalesforceUtils.convertSObjectsToListOfMap(new SObject[] {fromSalesforce.getRecord()}).get(0));
    }
    com.sforce.soap.partner.AdditionalInformationMap[] informationFromSalesforce = fromSalesforce.getAdditionalInformation();
    // Each additional-information entry becomes a new name and value pair at the same index.
    AdditionalInformationMap[] information = new AdditionalInformationMap[informationFromSalesforce.length];
    for (int i = 0; i < information.length; i++) {
      information[i] = new AdditionalInformationMap();
      information[i].setName(informationFromSalesforce[i].getName());
      information[i].setValue(informationFromSalesforce[i].getValue());
    }
    matchRecord.setAdditionalInformation(information);
    com.sforce.soap.partner.FieldDiff[] fieldDiffsFromSalesforce = fromSalesforce.getFieldDiffs();
    FieldDiff[] fieldDiffs = new FieldDiff[fieldDiffsFromSalesforce.length];
    for (int i = 0; i < fieldDiffs.length; i++) {
      fieldDiffs[i] = new FieldDiff();
      fieldDiffs[i].setName(fieldDiffsFromSalesforce[i].getName());
      // A missing difference leaves the field unset. Otherwise the constant is looked up by name,
      // so DifferenceType must have a constant named like the source value, or valueOf throws
      // IllegalArgumentException.
      if (fieldDiffsFromSalesforce[i].getDifference() != null) {
        fieldDiffs[i].setDifference(DifferenceType.valueOf(fieldDiffsFromSalesforce[i].getDifference().name()));
      }
    }
    matchRecord.setFieldDiffs(fieldDiffs);
    return matchRecord;
  }

  /**
   * Returns a new list, in the order ResultMapperUtil gives, where each error's fields, message
   * and status code are copied into a fresh api Error.
   */
  private List<org.mule.extension.salesforce.api.Error> mapErrors(com.sforce.soap.partner.Error[] errorsFromSalesforce) {
    List<org.mule.extension.salesforce.api.Error> errors = new ArrayList<>();
    for (org.mule.extension.salesforce.api.core.Error error : ResultMapperUtil.map(errorsFromSalesforce)) {
      org.mule.extension.salesforce.api.Error mapped = new org.mule.extension.salesforce.api.Error();
      mapped.setFields(error.getFields());
      mapped.setMessage(error.getMessage());
      mapped.setStatusCode(error.getStatusCode());
      errors.add(mapped);
    }
    return errors;
  }
}
