/*
 * Declares the connector's metadata operations: describing a single SObject type and the global
 * schema with partner API types, and creating, updating, upserting, renaming, reading, listing and
 * deleting metadata components with metadata API types. Deployment and retrieval exchange zip
 * content as InputStreams.
 */
package org.mule.extension.salesforce.internal.service;

import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.DescribeMetadataResult;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.UpsertResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.mule.connectors.commons.template.service.ConnectorService;
import org.mule.extension.salesforce.internal.datasense.util.enums.MetadataOperationType;

public interface MetadataService extends ConnectorService
{
    DescribeSObjectResult describeSObject(String sObjectType, Map<String, Object> requestHeaders);

    DescribeGlobalResult describeGlobal(Map<String, Object> requestHeaders);

    /**
     * metadataOperationType selects which operation is applied to the same list of metadata maps.
     */
    List<SaveResult> createUpdateMetadata(String metadataType, List<Map<String, Object>> metadata, MetadataOperationType metadataOperationType);

    /**
     * The three flags travel with the zip stream and control how the deployment is handled.
     */
    void deployMetadata(InputStream zipInputStream, boolean allowMissingFiles, boolean autoUpdatePackage, boolean rollbackOnError);

    List<DeleteResult> deleteMetadata(String metadataType, List<String> fullNames);

    DescribeMetadataResult describeMetadata();

    List<UpsertResult> upsertMetadata(String metadataType, List<Map<String, Object>> dataList);

    SaveResult renameMetadata(String metadataType, String oldFullName, String newFullName);

    /**
     * Components come back as maps rather than typed metadata objects.
     */
    List<Map<String, Object>> readMetadata(String metadataType, List<String> fullNames);

    List<FileProperties> listMetadata(String metadataType);

    InputStream retrieveMetadata(List<String> zipNames, List<String> zipProcesses, InputStream unpackContent);
}
