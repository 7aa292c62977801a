package org.mule.extension.s3.internal.config;

import org.mule.extension.s3.internal.operation.ObjectOperations;
import org.mule.extension.s3.internal.operation.UploadOperations;
import org.mule.extension.s3.internal.operation.bucket.BucketOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketCorsConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketLifecycleConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketLoggingConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketNotificationConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketTaggingConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketVersioningConfigurationOperations;
import org.mule.extension.s3.internal.operation.bucket.configuration.BucketWebsiteConfigurationOperations;
import org.mule.extension.s3.internal.provider.AssumeRoleConnectionProvider;
import org.mule.extension.s3.internal.provider.BasicConnectionProvider;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * This class represents an extension configuration.
 *
 * The S3Configuration is the main configuration of the extension, and can leverage
 * the following capabilities with a simple annotation:
 *
 * - Automatic connection management.
 * - Support for heterogeneous operations.
 * - Declaration of both required and optional parameters for those operations.
 * - Automatic support for both XML and Java DSL configuration mechanisms.
 */
@Configuration(name = "config")
@DisplayName("Configuration")
@Operations({BucketCorsConfigurationOperations.class, BucketLifecycleConfigurationOperations.class,
             BucketLoggingConfigurationOperations.class, BucketNotificationConfigurationOperations.class,
             BucketTaggingConfigurationOperations.class, BucketVersioningConfigurationOperations.class,
             BucketWebsiteConfigurationOperations.class, BucketOperations.class, ObjectOperations.class,
             UploadOperations.class})
@ConnectionProviders({BasicConnectionProvider.class, AssumeRoleConnectionProvider.class})
public class S3Configuration {
}
