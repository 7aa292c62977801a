/*
 * Lists the metadata keys a user can pick for the create operation. Its single key, Claim
 * ClientID/Secret, is the string the create input resolver compares against. It shares the
 * category jwtCreateCategory with the create input and output resolvers, so the runtime pairs
 * them.
 */
package org.mule.extension.jwt.acqua.internal.metadata;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mule.extension.jwt.acqua.internal.extension.JwtAcquaExtension;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateJWTNameKeysMetadataResolver implements TypeKeysResolver
{
	private static final Logger logger = LoggerFactory.getLogger(JwtAcquaExtension.class);	
	/**
	 * Static, so one set is shared by every instance of this resolver and by every call.
	 */
	private static final Set<MetadataKey> keys = new HashSet<>();

	@Override
	public String getCategoryName()
	{
		return "jwtCreateCategory";
	}

	@Override
	public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException
	{
		logger.info("MULESOFT - ACQUA - Getting Create JWT list options");

		// Each call adds the same key again, and the set keeps a single entry only if MetadataKey
		// treats equal keys as equal.
		keys.add(MetadataKeyBuilder.newKey("Claim ClientID/Secret").build());

		return Collections.unmodifiableSet(keys);
	}
}
