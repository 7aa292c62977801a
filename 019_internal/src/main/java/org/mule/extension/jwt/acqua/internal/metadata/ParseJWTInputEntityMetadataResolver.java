/*
 * Describes the parse operation's input. For the key Claim ClientID/Secret it is an object with a
 * single string field, JWT Token, the same shape the create operation outputs. It reports the
 * category jwtCreateCategory, the one the create resolvers also use.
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

public class ParseJWTInputEntityMetadataResolver implements InputTypeResolver<String>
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
		logger.info("MULESOFT - ACQUA - Getting Parse JWT input parameter for: " + operation);

		ObjectTypeBuilder objectBuilder = context.getTypeBuilder().objectType();

		// Without braces only the next statement is conditional. Other keys get an empty object,
		// and a null key throws NullPointerException.
		if(operation.equals("Claim ClientID/Secret"))
			objectBuilder.addField().key("JWT Token").value().stringType();

		return objectBuilder.build();
	}
}
