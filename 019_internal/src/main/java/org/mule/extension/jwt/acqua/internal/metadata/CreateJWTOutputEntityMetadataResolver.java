/*
 * Describes the create operation's output as an object with a single string field, JWT Token.
 * Unlike the input resolver, it uses the metadata key only for logging, so every key yields the
 * same shape.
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

public class CreateJWTOutputEntityMetadataResolver implements OutputTypeResolver<String>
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
		logger.info("MULESOFT - ACQUA - Getting Create JWT output parameter for: " + operation);

		ObjectTypeBuilder objectBuilder = context.getTypeBuilder().objectType();
		// The field is added unconditionally, so the output type is the same even for a key this
		// extension does not list.
		objectBuilder.addField().key("JWT Token").value().stringType();

		return objectBuilder.build();
	}
}
