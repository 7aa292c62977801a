/*
 * Turns the SOAP partner API's FindDuplicatesResult into a FindDuplicatesResultDTO by walking its
 * nesting: duplicate results, their match results, each match result's match records, and each
 * record's additional information. map is the entry point and accepts only that one
 * source/destination pairing. The nested loops in the main converter handle the first two levels,
 * and small helpers turn error arrays, match-record arrays and additional-information arrays into
 * lists. In those helpers, a null or empty array becomes an empty list, so the DTO never gets a
 * null list from them.
 */
package org.mule.extension.salesforce.internal.mapping.custom;

import com.sforce.soap.partner.AdditionalInformationMap;
import com.sforce.soap.partner.DuplicateResult;
import com.sforce.soap.partner.FindDuplicatesResult;
import com.sforce.soap.partner.MatchRecord;
import com.sforce.soap.partner.MatchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterService;
import org.mule.extension.salesforce.internal.datasense.util.converter.FieldValueConverterServiceImpl;
import org.mule.extension.salesforce.internal.mapping.BeanMapper;
import org.mule.extension.salesforce.internal.service.dto.ErrorDTO;
import org.mule.extension.salesforce.internal.service.dto.core.AdditionalInformationMapDTO;
import org.mule.extension.salesforce.internal.service.dto.core.DuplicateResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.FindDuplicatesResultDTO;
import org.mule.extension.salesforce.internal.service.dto.core.MatchRecordDTO;
import org.mule.extension.salesforce.internal.service.dto.core.MatchResultDTO;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class FindDuplicatesResultMapper implements BeanMapper {

  @Override
  public <I, O> O map(I original, Class<O> destClass) {
    if (original instanceof FindDuplicatesResult && destClass.equals(FindDuplicatesResultDTO.class)) {
      return (O) serviceFindDuplicatesResultToFindDuplicatesResultDTO(((FindDuplicatesResult) original));
    }
    // Any other input type or destination class yields null rather than an exception, so callers
    // must check the result.
    return null;
  }

  private FindDuplicatesResultDTO serviceFindDuplicatesResultToFindDuplicatesResultDTO(FindDuplicatesResult original) {
    FindDuplicatesResultDTO findDuplicatesResultDTO = new FindDuplicatesResultDTO();
    // The top-level success flag and errors are copied before the duplicate results, which are
    // built below.
    findDuplicatesResultDTO.setSuccess(original.getSuccess());
    findDuplicatesResultDTO.setErrors(resolveErrorDTOs(original.getErrors()));

    // The outer loop creates one DuplicateResultDTO per duplicate result and the inner loop one
    // MatchResultDTO per match result, both in source order. Each list is presized to its array's
    // length.
    List<DuplicateResultDTO> findDuplicatesResultDTOs = new ArrayList<>(original.getDuplicateResults().length);
    for (DuplicateResult wsDuplicateResult : original.getDuplicateResults()) {
      DuplicateResultDTO duplicateResultDTO = new DuplicateResultDTO();
      duplicateResultDTO.setAllowSave(wsDuplicateResult.getAllowSave());
      duplicateResultDTO.setDuplicateRule(wsDuplicateResult.getDuplicateRule());
      duplicateResultDTO.setDuplicateRuleEntityType(wsDuplicateResult.getDuplicateRuleEntityType());
      duplicateResultDTO.setErrorMessage(wsDuplicateResult.getErrorMessage());
      List<MatchResultDTO> matchResultDTOs = new ArrayList<>(wsDuplicateResult.getMatchResults().length);
      for (MatchResult wsMatchResult : wsDuplicateResult.getMatchResults()) {
        MatchResultDTO matchResultDTO = new MatchResultDTO();
        matchResultDTO.setEntityType(wsMatchResult.getEntityType());
        matchResultDTO.setMatchEngine(wsMatchResult.getMatchEngine());
        matchResultDTO.setRule(wsMatchResult.getRule());
        matchResultDTO.setSize(wsMatchResult.getSize());
        matchResultDTO.setSuccess(wsMatchResult.getSuccess());
        // Match-level errors go through the same helper as the top-level errors, so they share the
        // empty-list handling.
        matchResultDTO.setErrors(resolveErrorDTOs(wsMatchResult.getErrors()));
        // Match records need deeper conversion: each record's SObject becomes a map and its
        // additional information becomes a list of name/value DTOs.
        matchResultDTO.setMatchRecords(resolveMatchRecordsDTOs(wsMatchResult.getMatchRecords()));
        matchResultDTOs.add(matchResultDTO);
      }
      duplicateResultDTO.setMatchResults(matchResultDTOs);
      findDuplicatesResultDTOs.add(duplicateResultDTO);
    }
    findDuplicatesResultDTO.setDuplicateResults(findDuplicatesResultDTOs);

    return findDuplicatesResultDTO;
  }

  private List<ErrorDTO> resolveErrorDTOs(com.sforce.soap.partner.Error[] wsErrors) {
    // ArrayUtils.isEmpty is true for both a null and a zero-length array. Either case returns
    // Collections.emptyList, which is immutable, so later code cannot add to it.
    if (ArrayUtils.isEmpty(wsErrors)) {
      return Collections.emptyList();
    }
    List<ErrorDTO> errorDTOs = new ArrayList<>(wsErrors.length);
    for (com.sforce.soap.partner.Error wsError : wsErrors) {
      ErrorDTO errorDTO = new ErrorDTO();
      // Arrays.asList gives a fixed-size list view over the fields array. The status code enum is
      // stored as its toString form.
      errorDTO.setFields(Arrays.asList(wsError.getFields()));
      errorDTO.setMessage(wsError.getMessage());
      errorDTO.setStatusCode(wsError.getStatusCode().toString());
      errorDTOs.add(errorDTO);
    }
    return errorDTOs;
  }

  private List<MatchRecordDTO> resolveMatchRecordsDTOs(MatchRecord[] wsMatchRecords) {
    if (ArrayUtils.isEmpty(wsMatchRecords)) {
      return Collections.emptyList();
    }
    List<MatchRecordDTO> matchRecordDTOs = new ArrayList<>(wsMatchRecords.length);
    for (MatchRecord wsMatchRecord : wsMatchRecords) {
      MatchRecordDTO matchRecordDTO = new MatchRecordDTO();
      matchRecordDTO.setMatchConfidence(wsMatchRecord.getMatchConfidence());
      // A new converter is created for each match record. It is passed to SalesforceUtils.toMap,
      // which builds the map for that record.
      FieldValueConverterService fieldValueConverterService = new FieldValueConverterServiceImpl();

      // The raw Map cast adapts toMap's result to the record setter's parameter type.
      matchRecordDTO.setRecord((Map) SalesforceUtils.toMap(wsMatchRecord.getRecord(), fieldValueConverterService));
      matchRecordDTO.setAdditionalInformationMapDTOs(resolveAdditionalInformationMapDTOs(wsMatchRecord
          .getAdditionalInformation()));
      matchRecordDTOs.add(matchRecordDTO);
    }
    return matchRecordDTOs;
  }

  private List<AdditionalInformationMapDTO> resolveAdditionalInformationMapDTOs(AdditionalInformationMap[] additionalInformationMaps) {
    if (ArrayUtils.isEmpty(additionalInformationMaps)) {
      return Collections.emptyList();
    }
    List<AdditionalInformationMapDTO> additionalInformationMapDTOs = new ArrayList<>(additionalInformationMaps.length);
    // Each additional-information entry keeps only its name and value, and the entries stay in
    // source order.
    for (AdditionalInformationMap wsAdditionalInformationMap : additionalInformationMaps) {
      AdditionalInformationMapDTO additionalInformationMapDTO = new AdditionalInformationMapDTO();
      additionalInformationMapDTO.setName(wsAdditionalInformationMap.getName());
      additionalInformationMapDTO.setValue(wsAdditionalInformationMap.getValue());
      additionalInformationMapDTOs.add(additionalInformationMapDTO);
    }
    return additionalInformationMapDTOs;
  }

}
