/*
 * Turns an input map into a signed JWT as a Mule extension operation. It logs the requested
 * operation key, then passes the connection's secret key, that key and the input map to
 * JWTManager.generateJWTCredential, and wraps the returned map as the operation output. A
 * JWTException caught during creation is rethrown as a ModuleException carrying the
 * ERROR_JWT_CREATE error type, so flows can handle it as an extension error.
 */
package org.mule.extension.jwt.acqua.internal.operation;

import java.util.HashMap;
import java.util.Map;

import org.mule.extension.jwt.acqua.internal.config.JwtAcquaConfiguration;
import org.mule.extension.jwt.acqua.internal.connection.JwtAcquaConnection;
import org.mule.extension.jwt.acqua.internal.error.HierarchalErrorType;
import org.mule.extension.jwt.acqua.internal.error.exception.JWTException;
import org.mule.extension.jwt.acqua.internal.error.provider.JWTCreateErrorsProvider;
import org.mule.extension.jwt.acqua.internal.extension.JwtAcquaExtension;
import org.mule.extension.jwt.acqua.internal.metadata.CreateJWTInputEntityMetadataResolver;
import org.mule.extension.jwt.acqua.internal.metadata.CreateJWTNameKeysMetadataResolver;
import org.mule.extension.jwt.acqua.internal.metadata.CreateJWTOutputEntityMetadataResolver;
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
 * This class is a container for operations, every public method in this class will be taken as an extension operation.
 */
@Throws(JWTCreateErrorsProvider.class)
public class CreateJwtAcquaOperations {


    /**
     * The logger is obtained for the extension class, so these messages are logged under that
     * class's name instead of this one.
     */
    private static final Logger logger = LoggerFactory.getLogger(JwtAcquaExtension.class);
    /**
     * This is the way to group operations
     */
    public static final String JWT_CREATE_CATEGORY = "jwtCreateCategory";

    /**
     * Creates a JWT for the given operation from the input parameters.
     */
    @OutputResolver(output = CreateJWTOutputEntityMetadataResolver.class)
    public Result<Map<String, Object>, Void> createJWT(
            @org.mule.runtime.extension.api.annotation.param.Config JwtAcquaConfiguration configuration,
            @Connection JwtAcquaConnection connection,
            @MetadataKeyId(CreateJWTNameKeysMetadataResolver.class)
            @Example("Claim ClientID/Secret") String operation,
            @Content
            @TypeResolver(CreateJWTInputEntityMetadataResolver.class) Map<String,Object> inputParameters){


        // The operation value is also the metadata key that picks the input and output types, so
        // the same string drives both the design-time types and the claim layout chosen in
        // JWTManager.
        logger.info("MULESOFT - ACQUA - Creating JWT for operation: " +  operation);

        // Starts empty so the output is an empty map if no token is produced.
        Map<String, Object> content = new HashMap<>();

        try {
            // For "Claim ClientID/Secret" the input map is read for "Client Id", "Client Secret"
            // and an optional numeric "JWT Expiration Time" in milliseconds. Any other operation
            // key yields an empty map rather than an error.
            content = JWTManager.generateJWTCredential(connection.getSecretKey(), operation, (HashMap<String, Object>) inputParameters);
            // The count is 1 when a token was built and 0 for an unhandled operation key.
            logger.info("MULESOFT - BSFNOperations - returned " + content.size() + " parameters");
        }
        catch (JWTException e) {
            // The original exception is kept as the cause, so its message stays visible behind the
            // module error type.
            throw new ModuleException(HierarchalErrorType.ERROR_JWT_CREATE, e);
        }

        // The Result has no attributes (Void); callers get only the map, whose token sits under
        // "JWT Token".
        return Result.<Map<String,Object>,Void>builder().output(content).build();
    }
}
