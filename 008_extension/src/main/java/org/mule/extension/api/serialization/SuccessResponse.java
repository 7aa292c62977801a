/*
 * Common view of a successful response: content stream, flow metadata, and whether the content is
 * raw.
 */
package org.mule.extension.api.serialization;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;

public interface SuccessResponse {

  TypedValue<InputStream> getResponseContent();

  MultiMap<String, Object> getFlowResponseMetadataProperties();

  boolean isRaw();
}
