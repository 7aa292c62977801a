/*
 * Describes what the parse operation returns for the key Claim ClientID/Secret: the same three
 * fields the create operation takes as input. Client Id and Client Secret are strings and JWT
 * Expiration Time is a number. Parse output therefore mirrors create input in metadata, so a value
 * built for create and read back by parse keeps one shape.
 */
package org.mule.extension.jwt.acqua.internal.metadata;

import org.mule.extension.jwt.acqua.internal.extension.JwtAcquaExtension;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseJWTOutputEntityMetadataResolver implements OutputTypeResolver<String>
{
	private static final Logger logger = LoggerFactory.getLogger(JwtAcquaExtension.class);

	@Override
	public String getCategoryName()
	{
		return "jwtCreateCategory";
	}

	@Override
	public MetadataType getOutputType(MetadataContext context, String operation) throws MetadataResolvingException, ConnectionException
	{
		logger.info("MULESOFT - ACQUA - Getting Parse JWT output parameter for: " + operation);

		ObjectTypeBuilder objectBuilder = context.getTypeBuilder().objectType();

		// Any other key gives an object with no fields, and a null key throws
		// NullPointerException.
		if(operation.equals("Claim ClientID/Secret"))
		{
			objectBuilder.addField().key("Client Id").value().stringType();
			objectBuilder.addField().key("Client Secret").value().stringType();
			objectBuilder.addField().key("JWT Expiration Time").value().numberType();
		}

		return objectBuilder.build();
	}
}
