/*
 * Turns an OData request, already split into entity type, fields, keys and system query options,
 * into the text of a SQL SELECT statement plus the values it binds. The operation reads the Edm
 * model and OData instance from the shared handler of the connector config, passes them with the
 * request and transformation parameters to SQLSelectQueryBuilder, and returns the query text as a
 * stream. The bound values travel separately in the result attributes.
 */
package org.mule.extension.internal.transformation;

import static org.mule.runtime.extension.api.annotation.param.MediaType.TEXT_PLAIN;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.mule.extension.api.routing.ODataRequestParameters;
import org.mule.extension.api.transformation.SQLSelectTransformationParameters;
import org.mule.extension.api.transformation.SQLTransformerOutputAttributes;
import org.mule.extension.internal.ODataConfig;
import org.mule.extension.internal.exception.ODataExceptionHandler;
import org.mule.extension.internal.exception.error.TransformationErrorTypeProvider;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.OnException;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Operation that transforms an OData request into a SQL select statement.
 *
 */
public class TransformToSQLOperation {

  /**
   * Errors are declared through TransformationErrorTypeProvider, and exceptions thrown here go to
   * ODataExceptionHandler. The builder needs every input before build() runs, so the whole SQL
   * string is made in one pass. pageSize cannot come from an expression, so it is fixed per
   * operation; when it is left out the builder receives null.
   */
  @MediaType(value = TEXT_PLAIN)
  @Throws(TransformationErrorTypeProvider.class)
  @OnException(ODataExceptionHandler.class)
  public Result<InputStream, SQLTransformerOutputAttributes> transformToSqlSelect(@Config ODataConfig oDataConfig,
                                                                                  @ParameterGroup(
                                                                                      name = "Request Parameters",
                                                                                      showInDsl = true) ODataRequestParameters requestParameters,
                                                                                  @Summary("The table name in the database for the requested entity set.") String entitySetName,
                                                                                  @Summary("The name of the database schema to which the entity set belongs. If not empty, it will be prefixed to the table name in the WHERE clause.") @Optional String databaseSchema,
                                                                                  @Optional @Expression(ExpressionSupport.NOT_SUPPORTED) Integer pageSize,
                                                                                  @ParameterGroup(
                                                                                      name = "Transformation Parameters",
                                                                                      showInDsl = true) SQLSelectTransformationParameters sqlSelectTransformationParameters) {

    // The Edm and OData objects come from the same config handler that parsed the incoming
    // request. That keeps the entity types and keys named in requestParameters in line with the
    // model used to resolve them. databaseSchema and pageSize may be null here, because both
    // parameters are optional.
    SQLPreparedStatementQuery sqlQuery = new SQLSelectQueryBuilder(oDataConfig.getHandler().getEdm(),
                                                                   oDataConfig.getHandler().getOdata())
                                                                                                       .withEntityTypeFields(requestParameters
                                                                                                           .getEntityTypeFields())
                                                                                                       .withSystemQueryOptions(requestParameters
                                                                                                           .getSystemQueryOptions())
                                                                                                       .withEntityTypeName(requestParameters
                                                                                                           .getEntityTypeName())
                                                                                                       .withEntityTypeKeys(requestParameters
                                                                                                           .getEntityTypeKeys())
                                                                                                       .withEntitySetName(entitySetName)
                                                                                                       .withDatabaseSchema(databaseSchema)
                                                                                                       .withPageSize(pageSize)
                                                                                                       .withTransformationParameters(sqlSelectTransformationParameters)
                                                                                                       .build();
    // The query text is encoded as UTF-8 bytes so it can be returned as the stream payload.
    InputStream output = IOUtils.toInputStream(sqlQuery.getQuery(), StandardCharsets.UTF_8);
    // The parameter values of the prepared query are carried as attributes, not inlined into the
    // SQL text. A caller must bind them to the statement's placeholders in the order the query
    // object gives them.
    SQLTransformerOutputAttributes transformerOutputAttributes = new SQLTransformerOutputAttributes(sqlQuery.getParameters());
    // The payload is marked as plain text, in line with the TEXT_PLAIN media type declared on the
    // operation.
    return Result
        .<InputStream, SQLTransformerOutputAttributes>builder()
        .output(output)
        .attributes(transformerOutputAttributes)
        .mediaType(org.mule.runtime.api.metadata.MediaType.TEXT)
        .build();
  }

}
