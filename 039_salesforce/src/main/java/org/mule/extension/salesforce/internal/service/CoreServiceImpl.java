/*
 * Carries out the CoreService record operations over the SOAP connection's PartnerConnection.
 * create, update, upsert and merge follow one order: reject null headers, convert the input maps
 * to SObjects through SalesforceUtils, apply the request headers to the partner connection, make
 * one API call, then map its faults to connector exceptions and turn the returned array into the
 * result. Fault mapping is shared: an UnexpectedErrorFault first passes through
 * analyzeAndThrowExceptionInCaseOfInvalidSession, so an expired session surfaces as
 * InvalidSessionException and any other code as InvalidRequestDataException. The single-record
 * methods reuse create and update, and both duplicate searches route their call through the
 * execute helper.
 */
package org.mule.extension.salesforce.internal.service;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.FindDuplicatesResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.MergeResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.fault.InvalidIdFault;
import com.sforce.soap.partner.fault.InvalidSObjectFault;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.mule.connectors.commons.template.service.DefaultConnectorService;
import org.mule.extension.salesforce.internal.config.SalesforceConfiguration;
import org.mule.extension.salesforce.internal.connection.SOAPConnection;
import org.mule.extension.salesforce.internal.service.exception.ExceptionMessages;
import org.mule.extension.salesforce.internal.service.exception.InvalidFieldException;
import org.mule.extension.salesforce.internal.service.exception.InvalidIdException;
import org.mule.extension.salesforce.internal.service.exception.InvalidRequestDataException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSObjectException;
import org.mule.extension.salesforce.internal.service.exception.InvalidSessionException;
import org.mule.extension.salesforce.internal.service.exception.InvalidStructureForInputDataException;
import org.mule.extension.salesforce.internal.service.exception.SalesforceException;
import org.mule.extension.salesforce.internal.service.exception.UnableToRetrieveResponseException;
import org.mule.extension.salesforce.internal.service.exception.UnableToSendRequestException;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;

public class CoreServiceImpl extends DefaultConnectorService<SalesforceConfiguration, SOAPConnection> implements CoreService
{
    /**
     * Hands the configuration and SOAP connection to DefaultConnectorService, which provides the
     * getConnection() used by getPartnerConnection below.
     */
    public CoreServiceImpl(SalesforceConfiguration config, SOAPConnection connection)
    {
        super(config, connection);
    }

    @Override
    public List<SaveResult> create(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders)
    {
        try
        {
            // Null headers fail here with a NullPointerException before any conversion or network
            // call; an empty map passes.
            checkRequestHeadersPreconditions(requestHeaders);
            // clearNullFields is read from the headers and passed into the conversion, so it
            // shapes the SObjects before they are sent.
            boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders);
            SObject[] sObjectsToCreate = mapListOfMapToSObject(sObjectType, data, clearNullFields);
            // Headers are applied only after conversion has succeeded, so a malformed input map
            // fails before the connection is touched.
            SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
            com.sforce.soap.partner.SaveResult[] saveResults = getPartnerConnection().create(sObjectsToCreate);

            // A null result array becomes UnableToRetrieveResponseException, while an empty array
            // yields an empty list; Stream.of receives the array as its varargs, so two returned
            // SaveResults give a two-element list.
            return Stream.of(Optional.ofNullable(saveResults).orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
                         .collect(Collectors.toList());
        }
        catch (InvalidSObjectFault fault)
        {
            // The fault catches sit before the ConnectionException catch so each fault gets its
            // own exception type; any remaining ConnectionException is reported as a send failure.
            throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, fault);
        }
        catch (UnexpectedErrorFault e)
        {
            // Throws InvalidSessionException for INVALID_SESSION_ID and returns otherwise, so the
            // next line runs only for other codes and keeps that code's string on the thrown
            // exception.
            analyzeAndThrowExceptionInCaseOfInvalidSession(e);
            throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
        }
    }

    @Override
    public List<SaveResult> update(String sObjectType, List<Map<String, Object>> data, Map<String, Object> requestHeaders)
    {
        checkRequestHeadersPreconditions(requestHeaders);
        boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders);
        // Conversion runs before the try, so the try only guards the header setup and the API
        // call.
        SObject[] sObjectsToUpdate = mapListOfMapToSObject(sObjectType, data, clearNullFields);
        com.sforce.soap.partner.SaveResult[] saveResults;

        try
        {
            SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
            saveResults = getPartnerConnection().update(sObjectsToUpdate);
        }
        catch (InvalidSObjectFault fault)
        {
            throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, fault);
        }
        catch (UnexpectedErrorFault e)
        {
            analyzeAndThrowExceptionInCaseOfInvalidSession(e);
            throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
        }

        // Same null-versus-empty handling as create: only a null array throws.
        return Stream.of(Optional.ofNullable(saveResults).orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
                     .collect(Collectors.toList());
    }

    @Override
    public SaveResult createSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders)
    {
        // Arrays.asList wraps the map as a one-element batch, reusing all of create's checks and
        // fault mapping.
        List<SaveResult> saveResultDTOs = create(sObjectType, Arrays.asList(data), requestHeaders);

        // create returns an empty list when the API sends an empty array, so this guard keeps
        // get(0) from throwing IndexOutOfBoundsException.
        if (saveResultDTOs.isEmpty())
        {
            throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
        }

        return saveResultDTOs.get(0);
    }

    @Override
    public SaveResult updateSingle(String sObjectType, Map<String, Object> data, Map<String, Object> requestHeaders)
    {
        // Same pattern as createSingle, built on update.
        List<SaveResult> saveResultDTOs = update(sObjectType, Arrays.asList(data), requestHeaders);

        if (saveResultDTOs.isEmpty())
        {
            throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
        }

        return saveResultDTOs.get(0);
    }

    @Override
    public List<UpsertResult> upsert(String sObjectType, String externalIdFieldName, List<Map<String, Object>> data, Map<String, Object> requestHeaders)
    {
        checkRequestHeadersPreconditions(requestHeaders);
        boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders);
        // Conversion matches create and update; only the API call differs by taking
        // externalIdFieldName.
        SObject[] sObjectsToUpsert = mapListOfMapToSObject(sObjectType, data, clearNullFields);
        com.sforce.soap.partner.UpsertResult[] upsertResults;

        try
        {
            SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
            upsertResults = getPartnerConnection().upsert(externalIdFieldName, sObjectsToUpsert);
        }
        catch (InvalidSObjectFault fault)
        {
            throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, fault);
        }
        catch (UnexpectedErrorFault e)
        {
            analyzeAndThrowExceptionInCaseOfInvalidSession(e);
            throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
        }

        return Stream.of(Optional.ofNullable(upsertResults).orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
                     .collect(Collectors.toList());
    }

    @Override
    public MergeResult merge(String sObjectType, List<String> ids, Map<String, Object> data, Map<String, Object> requestHeaders)
    {
        // Headers are checked first, then ids, then data, so an empty id list or an empty data map
        // fails before any conversion or request.
        checkRequestHeadersPreconditions(requestHeaders);

        if (CollectionUtils.isEmpty(ids))
        {
            // The message is looked up in ExceptionMessages by the exception's simple class name
            // rather than written inline.
            throw new InvalidIdException(ExceptionMessages.resolveExceptionMessage(InvalidIdException.class.getSimpleName()));
        }

        if (MapUtils.isEmpty(data))
        {
            throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(InvalidFieldException.class.getSimpleName()));
        }

        boolean clearNullFields = SalesforceUtils.extractClearNullFields(requestHeaders);
        // data becomes the master record, and the ids set below name the records merged into it.
        SObject masterRecord = mapToSObject(sObjectType, data, clearNullFields);
        com.sforce.soap.partner.MergeResult[] mergeResults;
        try
        {
            com.sforce.soap.partner.MergeRequest mergeRequest = new com.sforce.soap.partner.MergeRequest();
            mergeRequest.setMasterRecord(masterRecord);
            mergeRequest.setRecordToMergeIds(ids.stream().toArray(String[]::new));
            SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
            // One request is wrapped in a one-element array, so only the first MergeResult is
            // relevant.
            mergeResults = getPartnerConnection().merge(new com.sforce.soap.partner.MergeRequest[]{mergeRequest});
        }
        catch (InvalidIdFault fault)
        {
            // merge is the only method that catches InvalidIdFault, turning a bad id in the list
            // into InvalidIdException.
            throw new InvalidIdException("Given ids contain at least one invalid id.", fault);
        }
        catch (InvalidSObjectFault fault)
        {
            throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, fault);
        }
        catch (UnexpectedErrorFault e)
        {
            analyzeAndThrowExceptionInCaseOfInvalidSession(e);
            throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
        }

        // ArrayUtils.isNotEmpty is false for both null and empty arrays, so either one counts as a
        // missing response.
        if (ArrayUtils.isNotEmpty(mergeResults))
        {
            return mergeResults[0];
        }
        else
        {
            throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
        }
    }

    @Override
    public SObject[] retrieve(String sObjectType, List<String> ids, List<String> fields, Map<String, Object> requestHeaders)
    {
        // Both the id list and the field list must be non-empty, and either failure throws
        // InvalidFieldException, with the message telling which list was empty.
        if (CollectionUtils.isEmpty(ids))
        {
            throw new InvalidFieldException("Malformed ids on retrieve, you must specify at least one record id");
        }

        if (CollectionUtils.isEmpty(fields))
        {
            throw new InvalidFieldException("Malformed fieldList on retrieve, you must specify at least one field for which to retrieve values");
        }

        // Field names are joined into the comma-separated string the partner retrieve call takes;
        // fields Id and Name give "Id,Name".
        String fiedsCommaDelimited = fields.stream().collect(Collectors.joining(","));

        String[] idsToRetrieve = ids.toArray(new String[0]);
        SObject[] sObjects;
        try
        {
            // The partner call takes the field list, the SObject type and the ids, in that order.
            sObjects = getPartnerConnection().retrieve(fiedsCommaDelimited, sObjectType, idsToRetrieve);
        }
        catch (InvalidFieldFault fault)
        {
            // Messages in this method come from ExceptionMessages, keyed by each exception's
            // simple class name.
            throw new InvalidFieldException(ExceptionMessages.resolveExceptionMessage(InvalidFieldException.class.getSimpleName()), fault);
        }
        catch (InvalidSObjectFault fault)
        {
            throw new InvalidSObjectException("Invalid SObjectType: " + sObjectType, fault);
        }
        catch (UnexpectedErrorFault e)
        {
            analyzeAndThrowExceptionInCaseOfInvalidSession(e);
            throw new InvalidRequestDataException(ExceptionMessages.resolveExceptionMessage(InvalidRequestDataException.class.getSimpleName()), e.getExceptionCode().toString(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnableToSendRequestException(ExceptionMessages.resolveExceptionMessage(UnableToSendRequestException.class.getSimpleName()), e);
        }

        // A null or empty array raises UnableToRetrieveResponseException; otherwise the API's
        // array is returned as is, not converted to a list.
        if (ArrayUtils.isNotEmpty(sObjects))
        {
            return sObjects;
        }
        else
        {
            throw new UnableToRetrieveResponseException(ExceptionMessages.resolveExceptionMessage(UnableToRetrieveResponseException.class.getSimpleName()));
        }
    }


    @Override
    public List<DeleteResult> delete(List<String> ids, Map<String, Object> requestHeaders) throws InvalidSObjectException,
            InvalidRequestDataException, UnableToSendRequestException, UnableToRetrieveResponseException, InvalidSessionException
    {

        checkRequestHeadersPreconditions(requestHeaders);
        // Only null is rejected here; an empty id list still reaches the API.
        checkIdsPreconditions(ids);
        String[] idsList = ids.toArray(new String[0]);
        com.sforce.soap.partner.DeleteResult[] deleteResults;

        try
        {
            SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
            deleteResults = getPartnerConnection().delete(idsList);
        }
        catch (InvalidSObjectFault fault)
        {
            // No SObject type is known in this method, so the message carries none.
            throw new InvalidSObjectException("Invalid SObjectType ", fault);
        }
        catch (UnexpectedErrorFault e)
        {
            analyzeAndThrowExceptionInCaseOfInvalidSession(e);
            throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
        }

        // Only a null array throws; an empty array gives an empty list.
        return Stream.of(
                Optional.ofNullable(deleteResults).orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
                     .collect(Collectors.toList());
    }

    @Override
    public LeadConvertResult convertLead(LeadConvert leadConvert, Map<String, Object> requestHeaders)
    {
        checkRequestHeadersPreconditions(requestHeaders);

        // Checked after the headers, so null headers are reported first when both are null.
        Objects.requireNonNull(leadConvert, "LeadConvert cannot be null.");

        LeadConvertResult[] leadConvertResults;
        try
        {
            SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
            // The single LeadConvert is wrapped in a one-element array for the batch API.
            leadConvertResults = getPartnerConnection().convertLead(new LeadConvert[] {leadConvert});
        }
        catch (UnexpectedErrorFault e)
        {
            analyzeAndThrowExceptionInCaseOfInvalidSession(e);
            throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e.getExceptionCode().toString(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
        }

        // Since exactly one LeadConvert was sent, exactly one non-null result is required; a null
        // array, a count other than one, or a null element all become
        // UnableToRetrieveResponseException.
        if (leadConvertResults == null || leadConvertResults.length != 1 || leadConvertResults[0] == null)
        {
            throw new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce");
        }

        return leadConvertResults[0];
    }

    @Override
    public List<FindDuplicatesResult> findDuplicatesByIds(List<String> ids, Map<String, Object> requestHeaders)
    {
        // CollectionUtils.isEmpty is true for null as well as an empty list, so both raise
        // InvalidIdException.
        if (CollectionUtils.isEmpty(ids))
        {
            throw new InvalidIdException(ExceptionMessages.resolveExceptionMessage(InvalidIdException.class.getSimpleName()));
        }
        String[] idsToSearchDuplicatesFor = ids.stream().toArray(String[]::new);
        // execute lets the call be written as a lambda while still mapping UnexpectedErrorFault
        // and ConnectionException the same way the other methods do.
        com.sforce.soap.partner.FindDuplicatesResult[] apiResults = execute(() -> getPartnerConnection().findDuplicatesByIds(idsToSearchDuplicatesFor));

        return Stream.of(Optional.ofNullable(apiResults).orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
                     .collect(Collectors.toList());
    }

    @Override
    public List<FindDuplicatesResult> findDuplicates(List<Map<String, Object>> criteria, String type, Map<String, Object> requestHeaders)
    {
        // Each criteria map becomes an SObject of the given type with clearNullFields forced to
        // true; a conversion failure is rethrown inside the lambda as InvalidRequestDataException,
        // not the InvalidStructureForInputDataException used by the conversion helpers. A null
        // criteria list fails with NullPointerException at stream().
        ArrayList<SObject> sObjects = criteria.stream()
                                              .map(criterion ->
                                                   {
                                                       try
                                                       {
                                                           return SalesforceUtils.toSObject(type, criterion, true);
                                                       }
                                                       catch (SalesforceException e)
                                                       {
                                                           throw new InvalidRequestDataException("Invalid input data has been sent to salesforce.", e);
                                                       }
                                                   })
                                              .collect(Collectors.toCollection(ArrayList::new));
        // Headers are applied only after every criteria map has been converted.
        SalesforceUtils.addHeadersToPartnerConnection(getPartnerConnection(), requestHeaders);
        // The list is copied into an array sized to the list, the form the partner call takes.
        FindDuplicatesResult[] apiResults = execute(() -> getPartnerConnection().findDuplicates(sObjects.toArray(new SObject[sObjects.size()])));

        return Stream.of(Optional.ofNullable(apiResults).orElseThrow(() -> new UnableToRetrieveResponseException("Something went wrong while retrieving results from salesforce")))
                     .collect(Collectors.toList());
    }


    /**
     * Shared batch conversion for create, update and upsert; a SalesforceException from
     * SalesforceUtils is rethrown as InvalidStructureForInputDataException with the original as
     * its cause.
     */
    private SObject[] mapListOfMapToSObject(String type, List<Map<String, Object>> data, boolean clearNullFields)
    {
        SObject[] sObjectsToCreate;
        try
        {
            sObjectsToCreate = SalesforceUtils.toSObjectList(type, data, clearNullFields);
        }
        catch (SalesforceException e)
        {
            throw new InvalidStructureForInputDataException("Input data does not have the right structure so it can not be converted to SObject.", e);
        }
        return sObjectsToCreate;
    }


    /**
     * Single-map counterpart used by merge for the master record, with the same exception
     * translation.
     */
    private SObject mapToSObject(String type, Map<String, Object> data, boolean clearNullFields)
    {
        SObject sObjectToCreate;
        try
        {
            sObjectToCreate = SalesforceUtils.toSObject(type, data, clearNullFields);
        }
        catch (SalesforceException e)
        {
            throw new InvalidStructureForInputDataException("Input data does not have the right structure so it can not be converted to SObject.", e);
        }
        return sObjectToCreate;
    }

    /**
     * Only INVALID_SESSION_ID leads to a throw; for any other code it returns and the caller
     * throws its own exception.
     */
    private void analyzeAndThrowExceptionInCaseOfInvalidSession(UnexpectedErrorFault e)
    {
        if (e.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID)
        {
            throw new InvalidSessionException("Current session has expired or got invalidated.", e);
        }
    }

    /**
     * Requires a non-null headers map; an empty map passes.
     */
    private void checkRequestHeadersPreconditions(Map<String, Object> requestHeaders)
    {
        Objects.requireNonNull(requestHeaders, "Request headers cannot be null.");
    }

    /**
     * Rejects only null and does not test for emptiness, unlike merge, retrieve and
     * findDuplicatesByIds, which use CollectionUtils.isEmpty.
     */
    private void checkIdsPreconditions(List<String> ids)
    {
        Objects.requireNonNull(ids, "Ids list can not be null.");
    }


    /**
     * Runs one partner call and applies the shared fault mapping: a session fault becomes
     * InvalidSessionException, another UnexpectedErrorFault becomes InvalidRequestDataException,
     * and a ConnectionException becomes UnableToSendRequestException.
     */
    private <T> T execute(SupplierWithException<T> supplier)
    {
        try
        {
            return supplier.get();
        }
        catch (UnexpectedErrorFault e)
        {
            analyzeAndThrowExceptionInCaseOfInvalidSession(e);
            throw new InvalidRequestDataException("Invalid input data has been send to salesforce.", e.getExceptionCode().toString(), e);
        }
        catch (ConnectionException e)
        {
            throw new UnableToSendRequestException("Something went wrong while sending data to salesforce.", e);
        }
    }

    /**
     * Fetched from the SOAP connection on each call rather than kept in a field.
     */
    private PartnerConnection getPartnerConnection()
    {
        return getConnection().getPartnerConnection();
    }

    /**
     * Like Supplier but allowed to throw ConnectionException, which the partner API calls declare
     * and java.util.function.Supplier cannot.
     */
    private interface SupplierWithException<T>
    {
        T get() throws ConnectionException;
    }
}
