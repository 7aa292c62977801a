/*
 * Declares four view types, compared with == wherever these models use them.
 */
package org.mule.extension.dynamodb.api.model;

public enum StreamViewType {
    NEW_IMAGE,
    OLD_IMAGE,
    NEW_AND_OLD_IMAGES,
    KEYS_ONLY
}
