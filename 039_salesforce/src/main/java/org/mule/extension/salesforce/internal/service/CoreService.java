/*
 * Declares the record operations the connector runs against the Salesforce partner API: create,
 * update, upsert, merge, delete, retrieve, lead conversion and duplicate search. Each call takes a
 * map of request headers besides its payload, and records arrive as field-name-to-value maps that
 * an implementation turns into SObjects. Results come back as the partner API's own result types.
 * The declared exceptions are unchecked, since CoreServiceImpl throws them from overrides that
 * list none, so findDuplicates can raise them too without declaring them.
 */
package org.mule.extension.salesforce.internal.service;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.FindDuplicatesResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.List;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;

/**
 * Service used to manage CRUD operations
 */
public interface CoreService extends ConnectorService
{
    /**
     * Batch form: one map per record of sObjectType, and the list holds one entry per element of
     * the result array the API returns.
     */
    List<SaveResult> create(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders)
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    /**
     * In CoreServiceImpl this wraps the single map in a one-element list, calls create and returns
     * the first result, so it shares create's checks and fault mapping.
     */
    SaveResult createSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders)
            throws InvalidSessionException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException;

    List<SaveResult> update(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders)
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    SaveResult updateSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders)
            throws InvalidSessionException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException;

    /**
     * externalIdFieldName names the field used to match each incoming map against existing records
     * of sObjectType.
     */
    List<UpsertResult> upsert(String sObjectType, String externalIdFieldName, List<Map<String, Object>> data, Map<String, Object> requestHeaders)
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    /**
     * data holds the fields of the master record and ids the records merged into it; a single
     * merge request is sent, so one MergeResult comes back.
     */
    MergeResult merge(String sObjectType, List<String> ids, Map<String, Object> data, Map<String, Object> requestHeaders)
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException,
            UnableToRetrieveResponseException, InvalidSessionException, InvalidIdException;

    /**
     * Takes only record ids, with no SObject type; the records are identified by their ids alone.
     */
    List<DeleteResult> delete(List<String> ids, Map<String, Object> requestHeaders) throws InvalidSObjectException,
            InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    /**
     * fields are joined with commas into one field list for the API call; an empty id or field
     * list is rejected before any request is made.
     */
    SObject[] retrieve(String sObjectType, List<String> ids, List<String> fields, Map<String, Object> requestHeaders)
            throws InvalidSObjectException, InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException,
            InvalidSessionException, InvalidFieldException;

    LeadConvertResult convertLead(LeadConvert leadConvert, Map<String, Object> requestHeaders)
            throws InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException;

    /**
     * Looks up duplicates of stored records by id, whereas findDuplicates below does the same for
     * unsaved records described by criteria maps of the given type.
     */
    List<FindDuplicatesResult> findDuplicatesByIds(List<String> ids, Map<String, Object> requestHeaders) throws InvalidIdException, UnableToRetrieveResponseException, InvalidRequestDataException, UnableToSendRequestException;

    List<FindDuplicatesResult> findDuplicates(List<Map<String, Object>> criteria, String type, Map<String, Object> requestHeaders);
}
