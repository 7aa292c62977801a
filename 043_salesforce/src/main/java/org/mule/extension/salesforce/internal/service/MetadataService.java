/*
 * Declares the metadata and describe calls that the operations use. Each method takes the request
 * headers and the read timeout for that one call along with its own arguments. Each returns the
 * extension's own describe or metadata result types. Nothing here keeps state or fixes an order of
 * calls.
 */
package org.mule.extension.salesforce.internal.service;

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
import org.mule.extension.salesforce.api.metadata.DeployMetadataRequest;
import org.mule.extension.salesforce.api.metadata.DescribeGlobalResult;
import org.mule.extension.salesforce.api.metadata.DescribeMetadataResult;
import org.mule.extension.salesforce.api.metadata.DescribeSObjectResult;
import org.mule.extension.salesforce.api.metadata.FileProperties;
import org.mule.extension.salesforce.api.metadata.MetadataResult;
import org.mule.extension.salesforce.api.metadata.UpsertMetadataResult;
import org.mule.extension.salesforce.api.param.ReadTimeoutParams;
import org.mule.extension.salesforce.internal.metadata.util.enums.MetadataOperationType;

/**
 * Metadata and describe calls of the Salesforce Metadata and Partner APIs.
 */
public interface MetadataService {

  DescribeSObjectResult describeSObject(String sObjectType, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  DescribeGlobalResult describeGlobal(Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  /**
   * Returns nothing. What gets deployed travels entirely inside the request object.
   */
  void deployMetadata(DeployMetadataRequest deployMetadataRequest, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  /**
   * The operation type selects create or update, so one method serves both. Each map in request is
   * one component of the given type.
   */
  List<MetadataResult> createUpdateMetadata(String type, List<Map<String, Object>> request, MetadataOperationType operationType, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  /**
   * Components are named by their full names and their type. Results come back as a list, like
   * createUpdateMetadata.
   */
  List<MetadataResult> deleteMetadata(String type, List<String> fullNames, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  DescribeMetadataResult describeMetadata(Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  /**
   * Takes no operation type, unlike createUpdateMetadata. Its results are UpsertMetadataResult
   * rather than MetadataResult.
   */
  List<UpsertMetadataResult> upsertMetadata(String type, List<Map<String, Object>> objects, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  /**
   * Acts on exactly one component, so it returns a single result instead of a list.
   */
  MetadataResult renameMetadata(String type, String oldFullName, String newFullName, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  /**
   * Each component read comes back as a generic map, not as a typed object.
   */
  List<Map<String, Object>> readMetadata(String type, List<String> fullNames, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  /**
   * Lists the components of one type, each described by a FileProperties entry.
   */
  List<FileProperties> listMetadata(String type, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);

  /**
   * Both the input archive and the answer are streams, so neither has to be held as a whole by
   * this signature.
   */
  InputStream retrieveMetadata(List<String> packageNames, List<String> specificFiles, InputStream unpackaged, Map<String, Object> requestHeaders, ReadTimeoutParams readTimeout);
}
