package org.mule.extension.ldap.internal.metadata;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.extension.ldap.internal.config.LDAPConfiguration;
import org.mule.extension.ldap.internal.connection.LDAPConnection;
import org.mule.extension.ldap.internal.model.datasense.LDAPEntryObjectClassDefinition;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.java.api.JavaTypeLoader;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.MetadataKey;
import org.mule.runtime.api.metadata.MetadataKeyBuilder;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.resolving.FailureCode;
import org.mule.runtime.api.metadata.resolving.InputTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;
import org.mule.runtime.api.metadata.resolving.TypeKeysResolver;
import org.mule.runtime.core.api.util.StringUtils;

public class LDAPEntryObjectClassMetadataResolver
  implements InputTypeResolver<String>, OutputTypeResolver<String>, TypeKeysResolver {

  /**
   * Get all the available DS Schema entry object classes as MetadataKey objects
   */
  @Override
  public Set<MetadataKey> getKeys(MetadataContext context) throws MetadataResolvingException, ConnectionException {
    // A set, so a repeated object class name yields a single key, and key order is not kept.
    Set<MetadataKey> keys = new HashSet<>();
    try {
      Optional<LDAPConnection> optional = context.getConnection();
      // An absent connection throws NoSuchElementException here, which the catch below turns into
      // a MetadataResolvingException.
      LDAPConnection ldapConnection = optional.get();
      List<String> objectClasses = ldapConnection.getAllObjectClasses();
      for (String objectClass : objectClasses) {
        keys.add(MetadataKeyBuilder.newKey(objectClass).withDisplayName(objectClass).build());
      }
      return keys;
    } catch (Exception ex) {
      // Every failure, a connection failure included, surfaces as a MetadataResolvingException
      // with code UNKNOWN.
      throw new MetadataResolvingException(ex.getMessage(), FailureCode.UNKNOWN, ex);
    }
  }

  /**
   * Resolves the metadata using the received context and key. Returns an ObjectType along
   * with it's hierarchy as fields (nested), based on the keys provided by
   * the <code>getKeys</code> method of this class.
   * <p/>
   * Uses the context to get the DS connection
   * to then use it to get {@link LDAPEntryObjectClassDefinition} of the provided key.
   * Then constructs the {@link ObjectType} using this call and nested instance
   * of {@link ObjectTypeBuilder} from the root Object builder, it also iterates and adds
   * the supName nested fields to the ObjectType.
   */
  @Override
  public MetadataType getOutputType(MetadataContext context, String key) throws MetadataResolvingException, ConnectionException {
    try {
      Optional<LDAPConnection> optional = context.getConnection();
      LDAPConnection ldapConnection = optional.get();
      LDAPConfiguration config = (LDAPConfiguration) context.getConfig().get();
      BaseTypeBuilder baseBuilder = new BaseTypeBuilder(JavaTypeLoader.JAVA);
      // A blank key gives an empty object type with no id, and no schema lookup is made.
      if (StringUtils.isBlank(key))
        return baseBuilder.objectType().build();
      LDAPEntryObjectClassDefinition objectClass = ldapConnection.getObjectClassDefinition(key);
      ObjectTypeBuilder typeBuilder = baseBuilder.objectType().id(key).label(key);
      MetaDataBuilder metadataBuilder = ldapConnection.getMetaDataBuilder();
      // The configuration flag decides whether each attribute field is a plain value or an
      // attribute-structure object.
      metadataBuilder.transverseObjectClassHierarchy(objectClass, typeBuilder, config.isShowAttributesAsObjects());
      return typeBuilder.build();
    } catch (Exception ex) {
      throw new MetadataResolvingException(ex.getMessage(), FailureCode.UNKNOWN, ex);
    }
  }

  /**
   * Resolves the metadata using the received context and key.
   * This call returns the same result as the getOutputType call.
   */
  @Override
  public MetadataType getInputMetadata(MetadataContext context, String key)
    throws MetadataResolvingException, ConnectionException {
    // Input and output share one type, so an entry is written with the same shape it is read with.
    return getOutputType(context, key);
  }

  @Override
  public String getCategoryName() {
    // Both category and resolver name are the simple class name,
    // "LDAPEntryObjectClassMetadataResolver".
    return this.getClass().getSimpleName();
  }

  @Override
  public String getResolverName() {
    return this.getClass().getSimpleName();
  }
}
