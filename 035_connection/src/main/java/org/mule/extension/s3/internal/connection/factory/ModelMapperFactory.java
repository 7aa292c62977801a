/*
 * Builds a ModelMapper that translates between the connector's own model types and the AWS SDK S3
 * model types. A single static method creates a new mapper on each call and sets it to match
 * private fields. It then registers name-based enum and protocol conversions, the converter
 * classes that take the connection, and type maps for time values and nested day counts, and
 * returns the mapper.
 */
package org.mule.extension.s3.internal.connection.factory;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import org.modelmapper.ModelMapper;
import org.modelmapper.config.Configuration;
import org.mule.extension.s3.api.enums.ApiEncodingType;
import org.mule.extension.s3.api.enums.ApiFileHeaderInfo;
import org.mule.extension.s3.api.enums.ApiGranteeType;
import org.mule.extension.s3.api.enums.ApiJSONType;
import org.mule.extension.s3.api.enums.ApiQuoteFields;
import org.mule.extension.s3.api.enums.ApiStorageClass;
import org.mule.extension.s3.internal.connection.S3Connection;
import org.mule.extension.s3.internal.converter.ApiCSVInputConverter;
import org.mule.extension.s3.internal.converter.ApiFilterRuleConverter;
import org.mule.extension.s3.internal.converter.ApiInputSerializationConverter;
import org.mule.extension.s3.internal.converter.ApiLambdaFunctionConfigurationConverter;
import org.mule.extension.s3.internal.converter.ApiLifecycleRuleConverter;
import org.mule.extension.s3.internal.converter.ApiNotificationConfigurationConverter;
import org.mule.extension.s3.internal.converter.ApiNotificationConfigurationFilterConverter;
import org.mule.extension.s3.internal.converter.ApiQueueConfigurationConverter;
import org.mule.extension.s3.internal.converter.ApiS3KeyFilterConverter;
import org.mule.extension.s3.internal.converter.ApiTopicConfigurationConverter;
import org.mule.extension.s3.internal.converter.ApiWebsiteConfigurationConverter;
import org.mule.extension.s3.internal.converter.AwsLambdaFunctionConfigurationConverter;
import org.mule.extension.s3.internal.converter.AwsLifecycleRuleConverter;
import org.mule.extension.s3.internal.converter.AwsQueueConfigurationConverter;
import org.mule.extension.s3.internal.converter.AwsTopicConfigurationConverter;
import org.mule.runtime.api.util.NameUtils;
import org.mule.runtime.http.api.HttpConstants;

import software.amazon.awssdk.services.s3.model.AbortIncompleteMultipartUpload;
import software.amazon.awssdk.services.s3.model.EncodingType;
import software.amazon.awssdk.services.s3.model.EventBridgeConfiguration;
import software.amazon.awssdk.services.s3.model.FileHeaderInfo;
import software.amazon.awssdk.services.s3.model.JSONType;
import software.amazon.awssdk.services.s3.model.NoncurrentVersionExpiration;
import software.amazon.awssdk.services.s3.model.QuoteFields;
import software.amazon.awssdk.services.s3.model.StorageClass;

/**
 * Configures the model mapper
 */
public class ModelMapperFactory {


  /**
   * Each call returns a new, separately configured mapper. The connection goes only to the
   * converter classes registered below, so each mapper is bound to the connection it was built
   * with.
   */
  public static ModelMapper modelMapper(S3Connection connection) {

    ModelMapper mapper = new ModelMapper();

    // Private field access with field matching lets the mapper copy values straight from fields.
    // This means types whose accessors are not getX/setX pairs can still be matched; the SDK
    // models here expose accessors such as noncurrentDays(). Turning off nested-property
    // preference keeps it from implicitly mapping into nested properties.
    mapper.getConfiguration().setFieldAccessLevel(Configuration.AccessLevel.PRIVATE).setFieldMatchingEnabled(true).setPreferNestedProperties(false);


    // A protocol is written out as its URI scheme, so HTTPS becomes "https".
    mapper.addConverter(ctx -> (ctx.getSource()).getScheme(),
                        HttpConstants.Protocol.class, String.class);

    // The reverse direction upper-cases the text before the enum lookup, so "https" and "HTTPS"
    // both give HTTPS. Any unknown text makes valueOf throw IllegalArgumentException.
    mapper.addConverter(ctx -> HttpConstants.Protocol.valueOf((ctx.getSource()).toUpperCase()),
                        String.class, HttpConstants.Protocol.class);

    // This converter and the next four map enums by name. The source constant's toString() must
    // equal an SDK constant name, or valueOf throws IllegalArgumentException during mapping.
    mapper.addConverter(ctx -> FileHeaderInfo.valueOf(ctx.getSource().toString()),
                        ApiFileHeaderInfo.class, FileHeaderInfo.class);

    mapper.addConverter(ctx -> EncodingType.valueOf(ctx.getSource().toString()),
                        ApiEncodingType.class, EncodingType.class);

    mapper.addConverter(ctx -> JSONType.valueOf(ctx.getSource().toString()),
                        ApiJSONType.class, JSONType.class);

    mapper.addConverter(ctx -> StorageClass.valueOf(ctx.getSource().toString()),
                        ApiStorageClass.class, StorageClass.class);

    mapper.addConverter(ctx -> QuoteFields.valueOf((ctx.getSource()).toString()),
                        ApiQuoteFields.class, QuoteFields.class);

    // Grantee type text is split with underscores at camel-case boundaries and upper-cased before
    // the lookup, so "CanonicalUser" is looked up as CANONICAL_USER.
    mapper.addConverter(ctx -> ApiGranteeType.valueOf(NameUtils.underscorize(ctx.getSource()).toUpperCase()),
                        String.class, ApiGranteeType.class);

    // Each converter class from here on receives the connection. ModelMapper selects each one by
    // the source and destination types it declares.
    mapper.addConverter(new ApiWebsiteConfigurationConverter(connection));

    mapper.addConverter(new ApiCSVInputConverter(connection));

    mapper.addConverter(new ApiInputSerializationConverter(connection));

    mapper.addConverter(new ApiFilterRuleConverter(connection));

    mapper.addConverter(new ApiNotificationConfigurationConverter(connection));

    mapper.addConverter(new ApiNotificationConfigurationFilterConverter(connection));

    mapper.addConverter(new ApiS3KeyFilterConverter(connection));

    mapper.addConverter(new ApiFilterRuleConverter(connection));

    mapper.addConverter(new ApiTopicConfigurationConverter(connection));

    mapper.addConverter(new ApiQueueConfigurationConverter(connection));

    mapper.addConverter(new ApiLambdaFunctionConfigurationConverter(connection));

    mapper.addConverter(new ApiLifecycleRuleConverter(connection));

    mapper.addConverter(new AwsLifecycleRuleConverter(connection));

    mapper.addConverter(new AwsTopicConfigurationConverter(connection));

    mapper.addConverter(new AwsQueueConfigurationConverter(connection));

    mapper.addConverter(new AwsLambdaFunctionConfigurationConverter(connection));

    mapper.addConverter(Objects::nonNull, EventBridgeConfiguration.class, Boolean.class);

    // LocalDateTime carries no zone, so it is read as UTC: a wall-clock time of 10:00 becomes the
    // instant 10:00Z. A null source maps to null instead of failing.
    mapper.createTypeMap(LocalDateTime.class, Instant.class)
        .setConverter(context -> context.getSource() == null ? null : (context.getSource()).toInstant(ZoneOffset.UTC));

    // This is the inverse of the map above, also in UTC, so a round trip gives back the same
    // wall-clock time, and null stays null.
    mapper.createTypeMap(Instant.class, LocalDateTime.class)
        .setConverter(context -> context.getSource() == null ? null
            : LocalDateTime.ofInstant(context.getSource(), ZoneOffset.UTC));

    // Flattens the SDK expiration object to its noncurrentDays count, so an expiration of 30 days
    // maps to the Integer 30.
    mapper.createTypeMap(NoncurrentVersionExpiration.class, Integer.class)
        .setConverter(context -> context.getSource().noncurrentDays());

    // Likewise reduces the abort rule to its daysAfterInitiation value.
    mapper.createTypeMap(AbortIncompleteMultipartUpload.class, Integer.class)
        .setConverter(context -> context.getSource().daysAfterInitiation());

    return mapper;
  }
}
