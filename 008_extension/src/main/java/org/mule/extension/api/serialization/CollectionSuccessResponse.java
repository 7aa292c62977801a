/*
 * Extends SuccessResponse for collection results, adding optional count and paging parameters.
 */
package org.mule.extension.api.serialization;

import java.util.Optional;

public interface CollectionSuccessResponse extends SuccessResponse {
  Optional<SerializationParameters> getResponseParameters();
}
