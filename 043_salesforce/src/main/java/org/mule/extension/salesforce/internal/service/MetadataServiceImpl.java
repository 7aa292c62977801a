/*
 * Runs Salesforce metadata operations by sending each request through the partner or metadata SOAP
 * client inherited from ForceWSCService, then turning the SDK result into the connector's API
 * types with a new mapper for each call. The two describe-object calls use the partner client, and
 * the remaining operations use the metadata client. Type names from callers are turned into
 * MetadataType constants, and create, update and upsert build Metadata arrays from field maps
 * through MetadataServiceUtil. Deploy and retrieve are asynchronous: the service submits a job,
 * then polls its status with doubling sleeps until it is done or the poll limit is reached.
 * Request headers and the read timeout are passed unchanged to every client call.
 */
package org.mule.extension.salesforce.internal.service;

import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.DeployOptions;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.ReadResult;
import com.sforce.soap.metadata.RetrieveMessage;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.RetrieveStatus;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.UpsertResult;
import com.sforce.soap.partner.PartnerConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.mule.extension.salesforce.api.metadata.DeployMetadataRequest;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.metadata.DescribeMetadataResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.metadata.FileProperties;
import org.mule.extension.salesforce.api.metadata.MetadataResult;
import org.mule.extension.salesforce.api.metadata.UpsertMetadataResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.connection.ForceWSCConnection;
import org.mule.extension.salesforce.internal.error.SalesforceErrorType;
import org.mule.extension.salesforce.internal.error.exception.service.SalesforceException;
import org.mule.extension.salesforce.internal.mapper.DeleteMetadataResultMapper;
import org.mule.extension.salesforce.internal.mapper.DescribeGlobalResultMapper;
import org.mule.extension.salesforce.internal.mapper.DescribeMetadataResultMapper;
import org.mule.extension.salesforce.internal.mapper.DescribeSObjectMapper;
import org.mule.extension.salesforce.internal.mapper.FilePropertiesMapper;
import org.mule.extension.salesforce.internal.mapper.SaveMetadataResultMapper;
import org.mule.extension.salesforce.internal.mapper.UpsertMetadataResultMapper;
import org.mule.extension.salesforce.internal.metadata.util.MetadataServiceUtil;
import org.mule.extension.salesforce.internal.metadata.util.enums.MetadataOperationType;
import org.mule.extension.salesforce.internal.service.soap.MetadataType;
import org.mule.extension.salesforce.internal.service.util.SalesforceUtils;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own beyond what the parent service keeps, so each operation depends only
 * on its arguments and the shared connection.
 */
public class MetadataServiceImpl extends ForceWSCService implements MetadataService {

  /**
   * The logger takes its category from MetadataServiceUtil, so retrieve warnings are logged under
   * that class name rather than this one.
   */
  private static final Logger logger = LoggerFactory.getLogger(MetadataServiceUtil.class);

  /**
   * The connection is handed to the parent, which supplies executeOverPartnerClient,
   * executeOverMetadataClient and getConnection to the methods below.
   */
  public MetadataServiceImpl(ForceWSCConnection connection) {
    super(connection);
  }

  @Override
  public DescribeSObjectResult describeSObject(String sObjectType,
                                               Map<String, Object> requestHeaders,
                                               ReadTimeoutParams readTimeout) {
    // The partner client returns the SDK describe result, which the mapper converts into the
    // connector's DescribeSObjectResult.
    com.sforce.soap.partner.DescribeSObjectResult describeSObjectResult =
        executeOverPartnerClient(partnerConnection -> partnerConnection.describeSObject(sObjectType), requestHeaders,
                                 readTimeout);
    DescribeSObjectMapper describeSObjectMapper = new DescribeSObjectMapper();
    return describeSObjectMapper.map(describeSObjectResult);
  }

  @Override
  public DescribeGlobalResult describeGlobal(Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    com.sforce.soap.partner.DescribeGlobalResult describeGlobalResult =
        executeOverPartnerClient(PartnerConnection::describeGlobal, requestHeaders, readTimeout);
    DescribeGlobalResultMapper describeGlobalResultMapper = new DescribeGlobalResultMapper();
    return describeGlobalResultMapper.map(describeGlobalResult);
  }

  @Override
  public void deployMetadata(DeployMetadataRequest deployMetadataRequest,
                             Map<String, Object> requestHeaders,
                             ReadTimeoutParams readTimeout) {
    // This is checked before the stream is read, so a null request fails with INVALID_INPUT
    // instead of a NullPointerException.
    if (deployMetadataRequest == null) {
      throw new ModuleException("Deploy Metadata request should not be null", SalesforceErrorType.INVALID_INPUT);
    }
    checkDeployMetadataRequestPreconditions(deployMetadataRequest.getStream());

    try {

      // The whole zip is read into memory because the deploy call takes a byte array. An
      // IOException here is reported by the catch at the end of the method.
      byte[] zipBytes = IOUtils.toByteArray(deployMetadataRequest.getStream());
      DeployOptions deployOptions = new DeployOptions();
      // A retrieve is not requested, so the deploy result carries only deploy status.
      deployOptions.setPerformRetrieve(false);
      deployOptions.setRollbackOnError(deployMetadataRequest.isRollbackOnError());
      deployOptions.setIgnoreWarnings(deployMetadataRequest.isIgnoreWarnings());
      deployOptions.setPurgeOnDelete(deployMetadataRequest.isPurgeOnDelete());

      AsyncResult asyncResult =
          executeOverMetadataClient(metadataConnection -> metadataConnection.deploy(zipBytes, deployOptions), requestHeaders,
                                    readTimeout);
      // This job id is the only link between the deploy call and every later status check.
      String asyncResultId = asyncResult.getId();

      // The delay doubles after each sleep, so a job waits 1 s, 2 s, 4 s, 8 s and so on before the
      // 1st, 2nd, 3rd and 4th status checks.
      int poll = 0;
      long waitTimeMilliSecs = 1000;
      boolean fetchDetails;
      DeployResult deployResult;

      do {
        Thread.sleep(waitTimeMilliSecs);
        // double the wait time for the next iteration
        waitTimeMilliSecs *= 2;

        // The check uses the value before the increment, so passes 1 to 51 make a status call, and
        // pass 52 throws after its sleep without calling.
        if (poll++ > 50) {
          throw new ModuleException("Request has been sent to Salesforce but it did not finish in allowed time. "
              + "You can manually check for changes.", MuleErrors.RETRY_EXHAUSTED);
        }

        // poll has already been incremented here, so details are requested on passes 3, 6, 9 and
        // so on. For example, pass 1 gives poll 1 and no details, while pass 3 gives poll 3 and
        // details.
        boolean fetchInProgressDetails = (poll % 3 == 0); // Only get details every 3rd try
        // The lambda captures the per-pass final variable, while fetchDetails is reassigned. It
        // records whether the last status returned included details.
        fetchDetails = fetchInProgressDetails;
        deployResult = executeOverMetadataClient(
                                                 metadataConnection -> metadataConnection.checkDeployStatus(asyncResultId,
                                                                                                            fetchInProgressDetails),
                                                 requestHeaders, readTimeout);

      } while (!deployResult.isDone());

      // A failure that has an error status code ends the method here. A failure without a code
      // goes on to the detailed re-check and the success test below.
      if (!deployResult.isSuccess() && deployResult.getErrorStatusCode() != null) {
        throw new SalesforceException(
                                      "Request has been finished with errors. ErrorCode: " + deployResult.getErrorStatusCode()
                                          + " msg: " + deployResult.getErrorMessage());
      }

      // When the final poll was made without details, the status is fetched once more with
      // details, so the result tested below is always a detailed one.
      if (!fetchDetails) {
        deployResult = executeOverMetadataClient(
                                                 metadataConnection -> metadataConnection.checkDeployStatus(asyncResultId,
                                                                                                            true),
                                                 requestHeaders, readTimeout);
      }

      // This catches failures that carry no error status code, for example component-level deploy
      // errors.
      if (!deployResult.isSuccess()) {
        throw new SalesforceException("The files were not successfully deployed");
      }
    } catch (InterruptedException e) {
      throw new ModuleException("Request has been sent to Salesforce but it did not finish in allowed time. "
          + "You can manually check for changes.", MuleErrors.RETRY_EXHAUSTED, e);
    } catch (IOException e) {
      throw new SalesforceException("Unable to parse the deploy metadata input stream", e);
    }


  }

  /**
   * Only null is rejected here; an empty or non-zip stream still reaches the deploy call.
   */
  private void checkDeployMetadataRequestPreconditions(InputStream inputStream) {
    if (inputStream == null) {
      throw new ModuleException("Input Stream cannot be null", SalesforceErrorType.INVALID_INPUT);
    }
  }

  @Override
  public List<MetadataResult> createUpdateMetadata(String type,
                                                   List<Map<String, Object>> request,
                                                   MetadataOperationType operationType,
                                                   Map<String, Object> requestHeaders,
                                                   ReadTimeoutParams readTimeout) {
    // An unknown name throws the enum's IllegalArgumentException here, not the INVALID_INPUT error
    // that deleteMetadata and listMetadata raise through checkMetadataTypePrecondition.
    MetadataType metadataType = MetadataType.valueOf(type);
    Metadata[] metadataObjects;

    try {
      // A missing setter (NoSuchMethodException) is treated as bad input, while other reflection
      // failures become SalesforceException.
      metadataObjects = MetadataServiceUtil.getMetadataObjects(metadataType, request);
    } catch (InvocationTargetException | IllegalAccessException e) {
      throw new SalesforceException(e.getMessage(), e);
    } catch (NoSuchMethodException e) {
      throw new ModuleException("Invalid request data", SalesforceErrorType.INVALID_INPUT, e);
    }

    // Both the remote call and the mapping run inside the client lambda, and the mapped list is
    // what the client call returns.
    return executeOverMetadataClient(metadataConnection -> {
      List<SaveResult> requestResult;
      switch (operationType) {
        case CREATE:
          requestResult = Arrays.asList(metadataConnection.createMetadata(metadataObjects));
          break;
        case UPDATE:
          requestResult = Arrays.asList(metadataConnection.updateMetadata(metadataObjects));
          break;
        // Any operation type other than CREATE or UPDATE makes no remote call and maps an empty
        // list.
        default:
          requestResult = Collections.emptyList();
      }
      SaveMetadataResultMapper saveMetadataResultMapper = new SaveMetadataResultMapper();
      return saveMetadataResultMapper.map(requestResult);
    }, requestHeaders, readTimeout);
  }

  @Override
  public List<MetadataResult> deleteMetadata(String type,
                                             List<String> fullNames,
                                             Map<String, Object> requestHeaders,
                                             ReadTimeoutParams readTimeout) {
    // The type is validated before the lambda runs, so an unknown type fails with INVALID_INPUT
    // before any request is sent.
    checkMetadataTypePrecondition(type);

    // The enum's display name is sent as the type, not the constant name, and the full names are
    // passed as an array in list order.
    List<DeleteResult> deleteResults = Arrays.asList(executeOverMetadataClient(metadataConnection -> metadataConnection
        .deleteMetadata(MetadataType.valueOf(type).getDisplayName(), fullNames.toArray(new String[fullNames.size()])),
                                                                               requestHeaders, readTimeout));
    DeleteMetadataResultMapper deleteMetadataResultMapper = new DeleteMetadataResultMapper();
    return deleteMetadataResultMapper.map(deleteResults);
  }

  @Override
  public DescribeMetadataResult describeMetadata(Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout) {
    com.sforce.soap.metadata.DescribeMetadataResult describeMetadataResult =
        executeOverMetadataClient(metadataConnection -> metadataConnection
            .describeMetadata(getConnection().getApiVersion()), requestHeaders, readTimeout);
    DescribeMetadataResultMapper describeGlobalResultMapper = new DescribeMetadataResultMapper();
    return describeGlobalResultMapper.map(describeMetadataResult);
  }

  @Override
  public List<UpsertMetadataResult> upsertMetadata(String type,
                                                   List<Map<String, Object>> objects,
                                                   Map<String, Object> requestHeaders,
                                                   ReadTimeoutParams readTimeout) {
    // As in createUpdateMetadata, an unknown type name fails at this enum lookup.
    MetadataType metadataType = MetadataType.valueOf(type);

    Metadata[] metadataObjects;
    try {
      // Unlike createUpdateMetadata, all three reflection exceptions here become
      // SalesforceException, including a missing setter.
      metadataObjects = MetadataServiceUtil.getMetadataObjects(metadataType, objects);
    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      throw new SalesforceException("Unable to map the response using reflection", e);
    }

    final List<UpsertResult> upsertResults =
        Arrays.asList(executeOverMetadataClient(metadataConnection -> metadataConnection.upsertMetadata(metadataObjects),
                                                requestHeaders, readTimeout));
    UpsertMetadataResultMapper upsertMetadataResultMapper = new UpsertMetadataResultMapper();
    return upsertMetadataResultMapper.map(upsertResults);
  }

  @Override
  public MetadataResult renameMetadata(String type,
                                       String oldFullName,
                                       String newFullName,
                                       Map<String, Object> requestHeaders,
                                       ReadTimeoutParams readTimeout) {
    // Neither the type nor the names are validated first. One SaveResult comes back and is mapped
    // on its own, not as a list.
    SaveResult saveResult = executeOverMetadataClient(metadataConnection -> metadataConnection
        .renameMetadata(MetadataType.valueOf(type).getDisplayName(), oldFullName, newFullName), requestHeaders, readTimeout);
    SaveMetadataResultMapper saveMetadataResultMapper = new SaveMetadataResultMapper();
    return saveMetadataResultMapper.map(saveResult);
  }

  @Override
  public List<Map<String, Object>> readMetadata(String type,
                                                List<String> fullNames,
                                                Map<String, Object> requestHeaders,
                                                ReadTimeoutParams readTimeout) {
    // The full names are sent in a single call, and the returned records are converted below.
    ReadResult readResult = executeOverMetadataClient(metadataConnection -> metadataConnection
        .readMetadata(MetadataType.valueOf(type).getDisplayName(), fullNames.toArray(new String[fullNames.size()])),
                                                      requestHeaders, readTimeout);
    final Metadata[] metadataObjects = readResult.getRecords();
    final List<Map<String, Object>> results = new ArrayList<>();
    // A null or empty record array yields an empty list rather than an error.
    if (ArrayUtils.isNotEmpty(metadataObjects)) {
      // The entity class is only tested for null. If the type has no entity class, the result
      // stays empty even when records were returned.
      final Class metadataObjClass = MetadataType.valueOf(type).getMetadataEntityClass();

      if (metadataObjClass != null) {
        for (Metadata metadataObj : metadataObjects) {
          // Null records are skipped, so the list can be shorter than fullNames.
          if (metadataObj != null) {
            try {
              // Each record is converted into a property map by reflection, and an access failure
              // aborts the whole read.
              Map<String, Object> beanMap = SalesforceUtils.objectToMap(metadataObj);
              results.add(beanMap);
            } catch (IllegalAccessException e) {
              throw new SalesforceException("Unable to map the response using reflection", e);
            }
          }
        }
      }
    }
    return results;
  }

  @Override
  public List<FileProperties> listMetadata(String type,
                                           Map<String, Object> requestHeaders,
                                           ReadTimeoutParams readTimeout) {
    // The type is validated before the query is built, so a null or unknown type fails with
    // INVALID_INPUT.
    checkMetadataTypePrecondition(type);
    MetadataType metadataType = MetadataType.valueOf(type);

    // One query is built for the one type, so the result lists components of that type only.
    ListMetadataQuery query = new ListMetadataQuery();
    query.setType(metadataType.getDisplayName());

    // The returned array is turned into a list because the mapper takes a List.
    List<com.sforce.soap.metadata.FileProperties> fileProperties =
        Stream.of(executeOverMetadataClient(metadataConnection -> metadataConnection
            .listMetadata(new ListMetadataQuery[] {query}, getConnection().getApiVersion()), requestHeaders,
                                            readTimeout))
            .collect(Collectors.toList());
    FilePropertiesMapper filePropertiesMapper = new FilePropertiesMapper();

    return filePropertiesMapper.map(fileProperties);
  }

  /**
   * Both a null name and an unknown name produce the same INVALID_INPUT error.
   */
  private void checkMetadataTypePrecondition(String enumName) {
    if (enumName == null) {
      throw new ModuleException("Given fields contain at least one invalid/missing field.", SalesforceErrorType.INVALID_INPUT);
    }
    try {
      // The result is discarded; the call only tests that the name matches a constant.
      Enum.valueOf(MetadataType.class, enumName);
    } catch (IllegalArgumentException e) {
      throw new ModuleException("Given fields contain at least one invalid/missing field.", SalesforceErrorType.INVALID_INPUT);
    }
  }

  @Override
  public InputStream retrieveMetadata(List<String> packageNames,
                                      List<String> specificFiles,
                                      InputStream unpackaged,
                                      Map<String, Object> requestHeaders,
                                      ReadTimeoutParams readTimeout) {
    // This builds the request from the package names, specific files and manifest stream, and
    // throws if both package names and specific files are given.
    RetrieveRequest retrieveRequest = getRetrieveRequest(packageNames, specificFiles, unpackaged, getConnection().getApiVersion());
    AsyncResult asyncResult = executeOverMetadataClient(metadataConnection -> metadataConnection.retrieve(retrieveRequest),
                                                        requestHeaders,
                                                        readTimeout);
    String asyncResultId = asyncResult.getId();

    // The schedule matches deployMetadata: the delays are 1 s, 2 s, 4 s and so on, and the 52nd
    // pass throws after its sleep.
    int poll = 0;
    long waitTimeMilliSecs = 1000;
    RetrieveResult result;

    do {
      try {
        Thread.sleep(waitTimeMilliSecs);
      } catch (InterruptedException e) {
        // Here an interrupted sleep becomes a SalesforceException, whereas deployMetadata reports
        // it as RETRY_EXHAUSTED.
        throw new SalesforceException("InterruptedException while waiting to retrieve the metadata result", e);
      }

      // Double the wait time for the next iteration
      waitTimeMilliSecs *= 2;

      if (poll++ > 50) {
        throw new SalesforceException(
                                      "Request timed out. If this is a large set of metadata components, "
                                          + "check that the time allowed by MAX_NUM_POLL_REQUESTS is sufficient.");
      }
      // The zip is requested on every check, so the final result already holds the archive and no
      // extra fetch is needed.
      result = executeOverMetadataClient(metadataConnection -> metadataConnection.checkRetrieveStatus(asyncResultId, true),
                                         requestHeaders, readTimeout);
    } while (!result.isDone());

    // Only Failed throws. Succeeded logs any warnings, and any other finished status falls through
    // to return the zip.
    if (result.getStatus() == RetrieveStatus.Failed) {
      throw new SalesforceException(result.getErrorStatusCode() + " msg: " + result.getErrorMessage());
    } else if (result.getStatus() == RetrieveStatus.Succeeded) {
      // Log any warning messages at debug level
      StringBuilder buf = new StringBuilder();
      if (result.getMessages() != null) {
        for (RetrieveMessage rm : result.getMessages()) {
          // Each message is appended as file name, " - ", then problem text.
          buf.append(rm.getFileName()).append(" - ").append(rm.getProblem());
        }
      }
      // The warnings are logged only when at least one message was collected and debug logging is
      // on.
      if (buf.length() > 0 && logger.isDebugEnabled()) {
        logger.debug("Retrieve warnings:\n{}", buf);
      }
    }

    // The whole archive is held in memory and returned as a byte stream.
    return new ByteArrayInputStream(result.getZipFile());
  }

  /**
   * Builds the retrieve request. Specific files and package names are mutually exclusive, and the
   * manifest is optional.
   */
  private static RetrieveRequest getRetrieveRequest(List<String> packageNames,
                                                    List<String> specificFiles,
                                                    InputStream unpackaged,
                                                    Double apiVersion) {
    RetrieveRequest retrieveRequest = new RetrieveRequest();

    // Set the API version
    retrieveRequest.setApiVersion(apiVersion);

    // For example, specificFiles ["a.cls"] with packageNames ["P"] throws, while specificFiles
    // ["a.cls"] with packageNames null sets single-package mode and those files.
    if (!isEmptyList(specificFiles)) {
      if (!isEmptyList(packageNames)) {
        throw new SalesforceException("If a value is specified for specific files, packageNames must be set to null");
      }
      retrieveRequest.setSinglePackage(true);
      retrieveRequest.setSpecificFiles(specificFiles.toArray(new String[specificFiles.size()]));
    } else if (packageNames != null && !packageNames.isEmpty()) {
      retrieveRequest.setPackageNames(packageNames.toArray(new String[packageNames.size()]));
    }

    // The manifest stream is applied through MetadataServiceUtil with the same API version as the
    // request.
    if (unpackaged != null) {
      MetadataServiceUtil.setUnpackaged(retrieveRequest, unpackaged, apiVersion);
    }

    return retrieveRequest;
  }

  /**
   * Null and empty lists are treated the same, so passing an empty list is the same as passing
   * nothing.
   */
  private static boolean isEmptyList(List<String> list) {
    return list == null || list.isEmpty();
  }

}
