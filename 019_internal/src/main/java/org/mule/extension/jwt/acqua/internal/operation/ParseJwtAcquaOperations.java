/*
 * Exposes a single Mule operation that reads the "JWT Token" entry from the input map and asks
 * JWTManager to extract values from it, using the connection's secret key and the chosen operation
 * name. The resulting map is returned as the message payload. Metadata resolvers supply the
 * selectable operation keys and the input and output types. Any JWTException is logged and
 * rethrown as a ModuleException carrying ERROR_JWT_PARSE, with the possible error types declared
 * through JWTParseErrorsProvider.
 */
package org.mule.extension.jwt.acqua.internal.operation;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.jwt.acqua.internal.config.JwtAcquaConfiguration;
import org.mule.extension.jwt.acqua.internal.connection.JwtAcquaConnection;
import org.mule.extension.jwt.acqua.internal.error.HierarchalErrorType;
import org.mule.extension.jwt.acqua.internal.error.exception.JWTException;
import org.mule.extension.jwt.acqua.internal.error.provider.JWTParseErrorsProvider;
import org.mule.extension.jwt.acqua.internal.extension.JwtAcquaExtension;
import org.mule.extension.jwt.acqua.internal.metadata.ParseJWTInputEntityMetadataResolver;
import org.mule.extension.jwt.acqua.internal.metadata.ParseJWTNameKeysMetadataResolver;
import org.mule.extension.jwt.acqua.internal.metadata.ParseJWTOutputEntityMetadataResolver;
import org.mule.extension.jwt.acqua.internal.service.JWTManager;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.metadata.MetadataKeyId;
import org.mule.runtime.extension.api.annotation.metadata.OutputResolver;
import org.mule.runtime.extension.api.annotation.metadata.TypeResolver;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.display.Example;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents an extension operation
 */
@Throws(JWTParseErrorsProvider.class)
public class ParseJwtAcquaOperations {

	/**
	 * The logger is named after JwtAcquaExtension, so these log lines appear under the extension's
	 * logger rather than this class's.
	 */
	private static final Logger logger = LoggerFactory.getLogger(JwtAcquaExtension.class);
	
    public static final String JWT_PARSE_CATEGORY = "jwtParseCategory";
	
	/**
	 * The operation key is chosen from the values listed by ParseJWTNameKeysMetadataResolver, and
	 * it is passed unchanged to JWTManager.
	 */
	@OutputResolver(output = ParseJWTOutputEntityMetadataResolver.class)
	public Result<Map<String, Object>, Void> parseJWT(@Config JwtAcquaConfiguration configuration, 
			@Connection JwtAcquaConnection connection, 
			@MetadataKeyId(ParseJWTNameKeysMetadataResolver.class) @Example("Claim ClientID/Secret") String operation,
			@Content @TypeResolver(ParseJWTInputEntityMetadataResolver.class) Map<String, Object> inputParameters) {
		logger.info("MULESOFT - ACQUA - Parsing JWT for operation: " + operation);
		// On success this empty map is replaced, and the catch block always throws, so the empty
		// value never reaches the return.
		Map<String, Object> content = new HashMap<String, Object>();
		try {
			// A missing "JWT Token" entry passes null to JWTManager. A non-String value fails the
			// cast with a ClassCastException, which this catch does not handle.
			content = JWTManager.getCredentialFromJWT(connection.getSecretKey(), operation,
					(String) inputParameters.get("JWT Token"));
			logger.info("MULESOFT - ACQUA - returned " + content.size() + " parameters");
		} catch (JWTException e) {
			logger.error("MULESOFT - ACQUA - Error: " + e.getMessage(), e);
			// Wrapping the error maps the failure to a Mule error type that flows can match on,
			// and it keeps the original exception as the cause.
			throw new ModuleException(HierarchalErrorType.ERROR_JWT_PARSE, e);
		}
		// The attributes type is Void, so callers get only the claims map as payload.
		return Result.<Map<String, Object>, Void>builder().output(content).build();
	}
}
