/*
 * Describes the create operation's input object for the chosen metadata key. getInputMetadata
 * starts from an empty object type. Only for the key Claim ClientID/Secret, which
 * CreateJWTNameKeysMetadataResolver offers under the same category, does it add the string fields
 * Client Id and Client Secret and the number field JWT Expiration Time.
 */
package org.mule.extension.jwt.acqua.internal.metadata;

import org.mule.extension.jwt.acqua.internal.extension.JwtAcquaExtension;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateJWTInputEntityMetadataResolver implements InputTypeResolver<String>
{
	private static final Logger logger = LoggerFactory.getLogger(JwtAcquaExtension.class);

	@Override
	public String getCategoryName()
	{
		return "jwtCreateCategory";
	}

	@Override
	public MetadataType getInputMetadata(MetadataContext context, String operation) throws MetadataResolvingException, ConnectionException
	{
		logger.info("MULESOFT - ACQUA - Getting Create JWT input parameter for: " + operation);

		ObjectTypeBuilder objectBuilder = context.getTypeBuilder().objectType();

		// Any other key yields an object type with no fields, and a null key throws
		// NullPointerException here.
		if(operation.equals("Claim ClientID/Secret"))
		{
			objectBuilder.addField().key("Client Id").value().stringType();
			objectBuilder.addField().key("Client Secret").value().stringType();
			objectBuilder.addField().key("JWT Expiration Time").value().numberType();
		}

		return objectBuilder.build();
	}
}
