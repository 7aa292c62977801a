package org.mule.extension.salesforce.internal.service;

import com.garletia.connectors.commons.template.service.ConnectorService;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.DescribeMetadataResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.UpsertResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.ws.ConnectionException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;

/**
 * Defines the contract for the Salesforce Metadata service implementation.
 **/
public interface MetadataService extends ConnectorService {

  /**
   * Return an array of field objects that provide information about of the SObject with metadata.
   *
   * @param sObjectType           Object type's name
   * @param requestHeadersMapping Headers mapping for each operation
   * @return Describe List consisting of field objects that
   * provide information about of the SObject with metadata.
   */
  DescribeSObjectResult describeSObject(String sObjectType, Map<String, Object> requestHeadersMapping) throws ConnectionException;

  /**
   * Returns a list of all the SObjects available in the org along with their basic properties
   *
   * @param requestHeaders Headers mapping for each operation
   * @return DescribeGlobalResult contains information on what Objects are available for
   * the organization along with their basic properties
   * @throws ConnectionException
   */
  DescribeGlobalResult describeGlobal(Map<String, Object> requestHeaders) throws ConnectionException;

  /**
   * Sends metadata Components in a zip file stream in order to deploy them to salesforce
   *
   * @param dataStream      stream containing the zip
   * @param ignoreWarnings  ignore warnings flag
   * @param purgeOnDelete   purge on delete flag
   * @param rollbackOnError rollback on error flag
   */
  void deployMetadata(InputStream dataStream, boolean ignoreWarnings, boolean purgeOnDelete,
                      boolean rollbackOnError)
      throws ConnectionException;

  /**
   * Sends metadata components information to Salesforce in order to create or update them.
   *
   * @param type          String that refers to the metadata object that is being created or updated
   * @param request       List of maps in which each map represents a metadata component
   *                      to be created or updated
   * @param operationType Specifies type of the Operation to perform
   * @return List with the results of the save or create operations
   */
  List<SaveResult> createUpdateMetadata(String type, List<Map<String, Object>> request,
                                        MetadataOperationType operationType)
      throws ConnectionException;

  /**
   * Sends metadata components identification to salesforce in order to delete them.
   *
   * @param type      String that refers to the metadata object that is being deleted
   * @param fullNames List with full name for each metadata component
   *                  to be deleted
   * @return List with the results of the delete operations
   */
  List<DeleteResult> deleteMetadata(String type, List<String> fullNames) throws ConnectionException;

  /**
   * Returns a DescribeMetadataResult
   *
   * @return DescribeMetadataResult containing all metadata objects for the logged org.
   * @throws ConnectionException
   */
  DescribeMetadataResult describeMetadata() throws ConnectionException;

  /**
   * Performs an Upsert metadata request
   *
   * @param type    type of the object to be upserted
   * @param request request to be performed
   * @return List with the results of the upsert operations
   * @throws ConnectionException
   */
  List<UpsertResult> upsertMetadata(String type, List<Map<String, Object>> request) throws ConnectionException;

  /**
   * Perform a rename metadata request
   *
   * @param type        type of the object to be renamed
   * @param oldFullName old name
   * @param newFullName new name
   * @return SaveResult in which feedback about the rename action is included.
   * @throws ConnectionException
   */
  SaveResult renameMetadata(String type, String oldFullName, String newFullName)
      throws ConnectionException;

  /**
   * Performs a read metadata request
   *
   * @param type      type of the object to be read.
   * @param fullNames list of the full names of the specified object.
   * @return the metadata objects, each one as a map
   * @throws ConnectionException
   */
  List<Map<String, Object>> readMetadata(String type, List<String> fullNames) throws ConnectionException;

  /**
   * Lists the metadata components of the given type for the org
   *
   * @param type string with the metadata type to be used when performing a list metadata request.
   * @return a list of FileProperties which defines and provides additional details about the given component.
   * @throws ConnectionException
   */
  List<FileProperties> listMetadata(String type) throws ConnectionException;

  /**
   * Retrieves metadata components using the MetadataConnection
   *
   * @param packageNames  package names to be retrieved
   * @param specificFiles specific files to be retrieved
   * @param unpackaged    unpackaged object
   * @return InputStream with the retrieved components
   * @throws ConnectionException
   */
  InputStream retrieveMetadata(List<String> packageNames, List<String> specificFiles, InputStream unpackaged)
      throws ConnectionException;
}
