/*
 * Converts a SOAP partner FindDuplicatesResult into the connector's API FindDuplicatesResult by
 * copying fields level by level. The levels are duplicate results, their match results, each
 * match's records, and each record's additional-information pairs. Errors are converted at the top
 * level and again for each match result. Each resolve helper turns a null or empty array into an
 * immutable empty list and otherwise keeps array order. Records become maps through
 * SalesforceUtils.toMap with a new FieldValueConverterServiceImpl, and the mapper itself holds no
 * state.
 */
package org.mule.extension.salesforce.internal.mapping.custom;

import com.sforce.soap.partner.AdditionalInformationMap;
import com.sforce.soap.partner.FindDuplicatesResult;
import com.sforce.soap.partner.MatchRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.mule.extension.salesforce.api.utility.DuplicateResult;
import org.mule.extension.salesforce.api.utility.MatchResult;
import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterService;
import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterServiceImpl;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

/**
 * Helper class to map a {@link FindDuplicatesResult}
 */
public class FindDuplicatesResultMapper implements BeanMapper {

  public FindDuplicatesResultMapper() {
  }

  /**
   * destClass is ignored, and the input must be a SOAP FindDuplicatesResult or the cast throws
   * ClassCastException. The unchecked cast to O fails only later, at the caller, if O is some
   * other type.
   */
  @Override
  public <I, O> O map(I original, Class<O> destClass) {
    return (O) serviceFindDuplicatesResultToFindDuplicatesResultDTO((FindDuplicatesResult) original);
  }

  private org.mule.extension.salesforce.api.utility.FindDuplicatesResult serviceFindDuplicatesResultToFindDuplicatesResultDTO(
      FindDuplicatesResult original) {

    org.mule.extension.salesforce.api.utility.FindDuplicatesResult findDuplicatesResult =
        new org.mule.extension.salesforce.api.utility.FindDuplicatesResult();

    // Top-level errors go through resolveErrorDTOs, so a missing array becomes an empty list.
    findDuplicatesResult.setSuccess(original.getSuccess());
    findDuplicatesResult.setErrors(resolveErrorDTOs(original.getErrors()));

    // The list is presized to the array length, and the loop keeps the SOAP order of duplicate
    // results.
    List<DuplicateResult> findDuplicatesResults = new ArrayList<>(original.getDuplicateResults().length);

    for(com.sforce.soap.partner.DuplicateResult wsDuplicateResult : original.getDuplicateResults()) {

      DuplicateResult duplicateResult = new DuplicateResult();
      duplicateResult.setAllowSave(wsDuplicateResult.getAllowSave());
      duplicateResult.setDuplicateRule(wsDuplicateResult.getDuplicateRule());
      duplicateResult.setDuplicateRuleEntityType(wsDuplicateResult.getDuplicateRuleEntityType());
      duplicateResult.setErrorMessage(wsDuplicateResult.getErrorMessage());

      // Presized the same way; match results keep their SOAP order inside each duplicate result.
      List<MatchResult> matchResults = new ArrayList<>(wsDuplicateResult.getMatchResults().length);

      for(com.sforce.soap.partner.MatchResult wsMatchResult : wsDuplicateResult.getMatchResults()) {

        MatchResult matchResult = new MatchResult();
        matchResult.setEntityType(wsMatchResult.getEntityType());
        matchResult.setMatchEngine(wsMatchResult.getMatchEngine());
        matchResult.setRule(wsMatchResult.getRule());
        matchResult.setSize(wsMatchResult.getSize());
        matchResult.setSuccess(wsMatchResult.getSuccess());

        // Errors and match records go through the helpers below, so absent arrays become empty
        // lists instead of nulls.
        matchResult.setErrors(resolveErrorDTOs(wsMatchResult.getErrors()));
        matchResult.setMatchRecords(resolveMatchRecordsDTOs(wsMatchResult.getMatchRecords()));

        matchResults.add(matchResult);
      }

      duplicateResult.setMatchResults(matchResults);
      findDuplicatesResults.add(duplicateResult);
    }
    // The list is attached only after the loop fills it.
    findDuplicatesResult.setDuplicateResults(findDuplicatesResults);

    return findDuplicatesResult;
  }

  private List<org.mule.extension.salesforce.api.core.Error> resolveErrorDTOs(com.sforce.soap.partner.Error[] wsErrors) {

    // ArrayUtils.isEmpty is true for both null and zero-length arrays. Either case returns the
    // shared immutable empty list, so callers must not add to it.
    if(ArrayUtils.isEmpty(wsErrors)) {
      return Collections.emptyList();
    }

    List<org.mule.extension.salesforce.api.core.Error> errors = new ArrayList<>(wsErrors.length);

    for(com.sforce.soap.partner.Error wsError : wsErrors) {
      org.mule.extension.salesforce.api.core.Error error = new org.mule.extension.salesforce.api.core.Error();
      // Arrays.asList gives a fixed-size list backed by the SOAP array, not a copy.
      error.setFields(Arrays.asList(wsError.getFields()));
      error.setMessage(wsError.getMessage());
      // The status code enum is stored as its toString text.
      error.setStatusCode(wsError.getStatusCode().toString());
      errors.add(error);
    }

    return errors;
  }

  private List<org.mule.extension.salesforce.api.utility.MatchRecord> resolveMatchRecordsDTOs(MatchRecord[] wsMatchRecords) {

    // Null or empty record arrays give the immutable empty list, as in resolveErrorDTOs.
    if(ArrayUtils.isEmpty(wsMatchRecords)) {
      return Collections.emptyList();
    }

    List<org.mule.extension.salesforce.api.utility.MatchRecord> matchRecords = new ArrayList<>(wsMatchRecords.length);

    for(MatchRecord wsMatchRecord : wsMatchRecords) {

      org.mule.extension.salesforce.api.utility.MatchRecord matchRecord = new org.mule.extension.salesforce.api.utility.MatchRecord();
      matchRecord.setMatchConfidence(wsMatchRecord.getMatchConfidence());

      // A new converter is created for each match record and passed to SalesforceUtils.toMap with
      // that record.
      FieldValueConverterService fieldValueConverterService = new FieldValueConverterServiceImpl();
      // The raw Map cast lets the toMap result be stored whatever its declared generic type.
      matchRecord.setRecord((Map) SalesforceUtils.toMap(wsMatchRecord.getRecord(), fieldValueConverterService));
      matchRecord.setAdditionalInformation(resolveAdditionalInformationMapDTOs(wsMatchRecord.getAdditionalInformation()));

      matchRecords.add(matchRecord);
    }

    return matchRecords;
  }

  /**
   * Copies each name and value pair unchanged, in array order; null or empty input gives the
   * immutable empty list.
   */
  private List<org.mule.extension.salesforce.api.utility.AdditionalInformationMap> resolveAdditionalInformationMapDTOs(
      AdditionalInformationMap[] additionalInformationMaps) {

    if(ArrayUtils.isEmpty(additionalInformationMaps)) {
      return Collections.emptyList();
    }

    List<org.mule.extension.salesforce.api.utility.AdditionalInformationMap> additionalInformationMapDTOs =
        new ArrayList<>(additionalInformationMaps.length);

    for(AdditionalInformationMap wsAdditionalInformationMap : additionalInformationMaps) {
      org.mule.extension.salesforce.api.utility.AdditionalInformationMap additionalInformationMapDTO =
          new org.mule.extension.salesforce.api.utility.AdditionalInformationMap();

      additionalInformationMapDTO.setName(wsAdditionalInformationMap.getName());
      additionalInformationMapDTO.setValue(wsAdditionalInformationMap.getValue());

      additionalInformationMapDTOs.add(additionalInformationMapDTO);
    }

    return additionalInformationMapDTOs;
  }

}
