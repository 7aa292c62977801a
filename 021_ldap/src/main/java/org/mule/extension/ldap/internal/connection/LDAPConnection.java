/*
 * Wraps one JNDI LdapContext and the credentials it was last bound with. A connection starts
 * unbound: getConnection only stores the parameters, and getContext raises a CONNECTIVITY error
 * until bind succeeds. bind keeps the DN and password so rebind can repeat them, and disconnect
 * clears them. Entry reads go through buildEntry, which, when the schema is enabled, uses cached
 * attribute type definitions to choose single- or multi-valued attributes. search returns a lazy
 * result set that pages on the same context and resets its request controls once done.
 */
package org.mule.extension.ldap.internal.connection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.SortKey;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.mule.connectors.commons.template.connection.ConnectorConnection;
import org.mule.extension.ldap.internal.error.LDAPErrorType;
import org.mule.extension.ldap.internal.error.exception.LDAPException;
import org.mule.extension.ldap.internal.error.exception.util.ExceptionUtils;
import org.mule.extension.ldap.internal.metadata.MetaDataBuilder;
import org.mule.extension.ldap.internal.model.AbstractLDAPEntryDefinition;
import org.mule.extension.ldap.internal.model.LDAPEntry;
import org.mule.extension.ldap.internal.model.LDAPEntryAttribute;
import org.mule.extension.ldap.internal.model.LDAPEntryAttributeTypeDefinition;
import org.mule.extension.ldap.internal.model.LDAPMultiValueEntryAttribute;
import org.mule.extension.ldap.internal.model.LDAPSearchControls;
import org.mule.extension.ldap.internal.model.LDAPSingleValueEntryAttribute;
import org.mule.extension.ldap.internal.model.LDAPSortKey;
import org.mule.extension.ldap.internal.model.datasense.LDAPEntryObjectClassDefinition;
import org.mule.extension.ldap.internal.util.LDAPResultSet;

/**
 * A connection to an LDAP server through JNDI: plain (optionally pooled), StartTLS or ldaps, bound with the given
 * credentials. Every directory failure is thrown as an {@link LDAPException} of the matching error type.
 */
public class LDAPConnection implements ConnectorConnection, LDAPSchemaAware {

  private static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
  private static final String POOL = "com.sun.jndi.ldap.connect.pool";
  private static final String SOCKET_FACTORY = "java.naming.ldap.factory.socket";
  private static final String BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";
  /**
   * Tells the JNDI provider to return these space-separated attributes as byte arrays instead of
   * strings.
   */
  private static final String ACTIVE_DIRECTORY_BINARY_ATTRIBUTES = "objectGUID objectSid";
  private static final String NO_AUTHENTICATION = "none";
  private static final String SIMPLE_AUTHENTICATION = "simple";
  private static final String ATTRIBUTE_DEFINITION = "AttributeDefinition";
  private static final String CLASS_DEFINITION = "ClassDefinition";

  private final ConnectionParameters parameters;
  /**
   * Filled lazily by getAttributeTypeDefinition and never emptied, so a later schema change on the
   * server is not seen by this connection.
   */
  private final Map<String, LDAPEntryAttributeTypeDefinition> attributeTypes = new ConcurrentHashMap<>();
  private LdapContext context;
  /**
   * Set only by StartTLS binds; closeContext closes it before the context.
   */
  private StartTlsResponse tls;
  private String bindedUserDn;
  /**
   * Kept in memory so rebind can repeat the last successful bind; disconnect clears it.
   */
  private String bindedUserPassword;
  /**
   * Used for non-anonymous binds. It starts from the parameters and may be changed by
   * setAuthentication before the next bind; null falls back to simple.
   */
  private String authentication;
  private MetaDataBuilder metaDataBuilder;

  private LDAPConnection(ConnectionParameters parameters) {
    this.parameters = parameters;
    this.authentication = parameters.getAuthentication();
  }

  public static LDAPConnection getConnection(ConnectionParameters parameters) {
    return new LDAPConnection(parameters);
  }

  public String getAuthentication() {
    return authentication;
  }

  public void setAuthentication(String authentication) {
    this.authentication = authentication;
  }

  public MetaDataBuilder getMetaDataBuilder() {
    return metaDataBuilder;
  }

  public void setMetaDataBuilder(MetaDataBuilder metaDataBuilder) {
    this.metaDataBuilder = metaDataBuilder;
  }

  public String getBindedUserDn() {
    return bindedUserDn;
  }

  /**
   * Opens a new context bound as the given DN; a null DN binds anonymously. The previous context, if any, is closed.
   */
  public void bind(String dn, String password) {
    // Closing first means a failed bind leaves the connection unbound rather than still on the old
    // context.
    closeContext();
    // Example: a null DN gives none, whatever authentication holds; a DN with a null
    // authentication gives simple.
    String mechanism = dn == null ? NO_AUTHENTICATION : (authentication != null ? authentication : SIMPLE_AUTHENTICATION);
    Hashtable<String, Object> environment = environment();
    try {
      if (parameters.isTlsEnabled()) {
        // The context opens without credentials, the channel is upgraded, and only then are the
        // credentials added. The bind that sends them therefore runs over the negotiated channel.
        context = new InitialLdapContext(environment, null);
        tls = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
        tls.negotiate(socketFactory());
        context.addToEnvironment(Context.SECURITY_AUTHENTICATION, mechanism);
        if (dn != null) {
          context.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
          // A null password is sent as an empty string, here and in the plain branch.
          context.addToEnvironment(Context.SECURITY_CREDENTIALS, password != null ? password : "");
        }
        // the bind over the negotiated channel takes place on the next request
        context.getAttributes("", new String[] {"1.1"});
      } else {
        environment.put(Context.SECURITY_AUTHENTICATION, mechanism);
        if (dn != null) {
          environment.put(Context.SECURITY_PRINCIPAL, dn);
          environment.put(Context.SECURITY_CREDENTIALS, password != null ? password : "");
        }
        // A custom factory is needed only for ldaps with its own trust store; otherwise JNDI uses
        // its default SSL socket factory.
        if (parameters.isSslEnabled() && parameters.getTrustStorePath() != null) {
          // JNDI creates the factory from its class name through the static getDefault. The
          // factory built from the trust store is therefore handed over through a thread-local
          // that is set only while the context is created.
          environment.put(SOCKET_FACTORY, TrustStoreSocketFactory.class.getName());
          TrustStoreSocketFactory.CURRENT.set(socketFactory());
          try {
            context = new InitialLdapContext(environment, null);
          } finally {
            // Removed even when creation fails, so a later context created on this thread cannot
            // pick up a stale factory.
            TrustStoreSocketFactory.CURRENT.remove();
          }
        } else {
          context = new InitialLdapContext(environment, null);
        }
      }
      // Stored only after the bind succeeds, so a failed bind keeps the previous credentials for
      // rebind.
      bindedUserDn = dn;
      bindedUserPassword = password;
    } catch (NamingException e) {
      // Closes any half-opened context, such as one whose StartTLS negotiation failed.
      closeContext();
      throw ExceptionUtils.buildLdapException(e);
    } catch (IOException e) {
      closeContext();
      // Raised by negotiate or by loading the trust store, since socketFactory reports every load
      // failure as an IOException.
      throw new LDAPException(e.getMessage(), LDAPErrorType.COMMUNICATION, e);
    }
  }

  /**
   * Binds again with the DN and password of the last bind.
   */
  public void rebind() {
    // Before any successful bind, and after disconnect, both values are null, so this binds
    // anonymously.
    bind(bindedUserDn, bindedUserPassword);
  }

  @Override
  public void disconnect() {
    closeContext();
    bindedUserDn = null;
    bindedUserPassword = null;
  }

  /**
   * Reads the root DSE, which any bound (or anonymous) user may read.
   */
  @Override
  public void validate() {
    try {
      // Asking for attribute 1.1 requests no attributes, so the check is one round trip with an
      // empty answer.
      getContext().getAttributes("", new String[] {"1.1"});
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    }
  }

  public LDAPEntry lookup(String dn) {
    // A null attribute list asks JNDI for all attributes of the entry.
    return lookup(dn, null);
  }

  public LDAPEntry lookup(String dn, String[] attributes) {
    try {
      return buildEntry(dn, getContext().getAttributes(dn, attributes));
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    }
  }

  public LDAPResultSet search(String baseDn, String filter, LDAPSearchControls controls) {
    // The constructor requests the first page, so errors in the search itself surface from this
    // call; later pages are fetched while iterating.
    return new JNDIResultSet(baseDn, filter, controls);
  }

  public void addEntry(LDAPEntry entry) {
    try {
      // The returned subcontext is closed at once, because only the side effect of creating the
      // entry is wanted.
      getContext().createSubcontext(entry.getDn(), toAttributes(entry)).close();
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    }
  }

  /**
   * Replaces the values of every attribute the entry holds.
   */
  public void updateEntry(LDAPEntry entry) {
    // Builds one REPLACE per attribute the entry holds and sends them in a single modify request.
    // Attributes the entry lacks are left untouched. An attribute whose values are all null or
    // empty becomes a replace with no values.
    List<ModificationItem> items = new ArrayList<>();
    for (Map.Entry<String, LDAPEntryAttribute> attribute : entry.getAttributes().entrySet()) {
      items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, toAttribute(attribute.getValue())));
    }
    try {
      getContext().modifyAttributes(entry.getDn(), items.toArray(new ModificationItem[0]));
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    }
  }

  public void deleteEntry(String dn) {
    try {
      getContext().destroySubcontext(dn);
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    }
  }

  public void renameEntry(String oldDn, String newDn) {
    try {
      getContext().rename(oldDn, newDn);
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    }
  }

  public void addAttribute(String dn, LDAPEntryAttribute attribute) {
    modifyAttribute(dn, DirContext.ADD_ATTRIBUTE, attribute);
  }

  public void updateAttribute(String dn, LDAPEntryAttribute attribute) {
    modifyAttribute(dn, DirContext.REPLACE_ATTRIBUTE, attribute);
  }

  /**
   * Removes the given values; an attribute without values (a null or empty value) is removed whole.
   */
  public void deleteAttribute(String dn, LDAPEntryAttribute attribute) {
    modifyAttribute(dn, DirContext.REMOVE_ATTRIBUTE, attribute);
  }

  private void modifyAttribute(String dn, int operation, LDAPEntryAttribute attribute) {
    try {
      // Each single-attribute change goes out as a one-item modify request.
      getContext().modifyAttributes(dn, new ModificationItem[] {new ModificationItem(operation, toAttribute(attribute))});
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    }
  }

  @Override
  public boolean isSchemaEnabled() {
    return parameters.isSchemaEnabled();
  }

  @Override
  public LDAPEntryAttributeTypeDefinition getAttributeTypeDefinition(String name) {
    LDAPEntryAttributeTypeDefinition definition = attributeTypes.get(name);
    // A name missing from the cache is read from the schema and stored. readDefinition throws
    // before the put, so failures are never cached and are retried on the next call.
    if (definition == null) {
      definition = readDefinition(ATTRIBUTE_DEFINITION, name, new LDAPEntryAttributeTypeDefinition());
      attributeTypes.put(name, definition);
    }
    return definition;
  }

  @Override
  public LDAPEntryObjectClassDefinition getObjectClassDefinition(String name) {
    // Object class definitions are read from the schema on every call; unlike attribute types,
    // they are not cached.
    return readDefinition(CLASS_DEFINITION, name, new LDAPEntryObjectClassDefinition());
  }

  @Override
  public List<String> getAllObjectClasses() {
    List<String> objectClasses = new ArrayList<>();
    DirContext schema = null;
    try {
      // Opens the directory's schema root as a separate context, which the finally block closes.
      schema = getContext().getSchema("");
      // Lists the names under ClassDefinition, one per object class.
      NamingEnumeration<NameClassPair> classes = schema.list(CLASS_DEFINITION);
      while (classes.hasMore()) {
        objectClasses.add(classes.next().getName());
      }
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    } finally {
      close(schema);
    }
    return objectClasses;
  }

  /**
   * Fills a definition from the schema: MUST and MAY always as lists, other fields as a String when they hold one value.
   */
  private <T extends AbstractLDAPEntryDefinition> T readDefinition(String kind, String name, T definition) {
    DirContext schema = null;
    try {
      schema = getContext().getSchema("");
      // Example: kind AttributeDefinition with name cn reads the schema entry
      // AttributeDefinition/cn.
      NamingEnumeration<? extends Attribute> fields = schema.getAttributes(kind + "/" + name).getAll();
      while (fields.hasMore()) {
        Attribute field = fields.next();
        List<Object> values = values(field);
        // Example: a single-valued field such as NAME is stored as that value, while MUST with one
        // value is still stored as a one-item list. An empty field yields a list holding one null,
        // so get(0) cannot fail.
        boolean list = LDAPEntryObjectClassDefinition.MUST.equals(field.getID())
            || LDAPEntryObjectClassDefinition.MAY.equals(field.getID()) || values.size() > 1;
        definition.setAttribute(field.getID(), list ? values : values.get(0));
      }
      return definition;
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    } finally {
      close(schema);
    }
  }

  /**
   * Schema contexts share the connection, which goes back to the pool only once every context on it is closed.
   */
  private static void close(DirContext schema) {
    try {
      if (schema != null) {
        schema.close();
      }
    } catch (NamingException e) {
      // the connection is released all the same
    }
  }

  private LdapContext getContext() {
    // Every directory call goes through here, so use before bind or after disconnect fails as a
    // CONNECTIVITY error instead of a NullPointerException.
    if (context == null) {
      throw new LDAPException("The connection is not bound", LDAPErrorType.CONNECTIVITY);
    }
    return context;
  }

  private void closeContext() {
    try {
      if (tls != null) {
        tls.close();
      }
    } catch (IOException e) {
      // the context is closed below all the same
    }
    try {
      if (context != null) {
        context.close();
      }
    } catch (NamingException e) {
      throw ExceptionUtils.buildLdapException(e);
    } finally {
      // Both references are cleared even if close throws, so the next bind starts from nothing.
      tls = null;
      context = null;
    }
  }

  private Hashtable<String, Object> environment() {
    Hashtable<String, Object> environment = new Hashtable<>();
    environment.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
    environment.put(Context.PROVIDER_URL, parameters.getUrl());
    environment.put(BINARY_ATTRIBUTES, ACTIVE_DIRECTORY_BINARY_ATTRIBUTES);
    if (parameters.getReferral() != null) {
      environment.put(Context.REFERRAL, parameters.getReferral());
    }
    if (parameters.isSslEnabled()) {
      environment.put(Context.SECURITY_PROTOCOL, "ssl");
    }
    // A max pool size of zero or less leaves pooling off.
    if (parameters.getMaxPoolSize() > 0) {
      // JNDI reads its pool sizes from system properties, once
      environment.put(POOL, "true");
      // These properties are JVM-wide, shared by every connection in the process rather than set
      // per connection.
      System.setProperty(POOL + ".initsize", String.valueOf(parameters.getInitialPoolSize()));
      System.setProperty(POOL + ".maxsize", String.valueOf(parameters.getMaxPoolSize()));
      System.setProperty(POOL + ".timeout", String.valueOf(parameters.getPoolTimeout()));
    }
    if (parameters.getExtendedConf() != null) {
      // Applied last, so its keys override any value set above in this method, including the URL
      // and the pool flag.
      environment.putAll(parameters.getExtendedConf());
    }
    return environment;
  }

  /**
   * The socket factory for StartTLS and ldaps: from the custom trust store when one is set, else the JVM's default.
   */
  private SSLSocketFactory socketFactory() throws IOException {
    if (parameters.getTrustStorePath() == null) {
      return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
    try (InputStream in = new FileInputStream(parameters.getTrustStorePath())) {
      // With a null password, the store is loaded without an integrity check.
      char[] password = parameters.getTrustStorePassword() != null ? parameters.getTrustStorePassword().toCharArray() : null;
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      trustStore.load(in, password);
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(trustStore);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagers.getTrustManagers(), null);
      return sslContext.getSocketFactory();
    } catch (IOException e) {
      // IOException passes through unchanged. Every other failure, such as an unknown store type
      // or algorithm or a bad certificate, is wrapped in an IOException so bind reports all of
      // them as one kind.
      throw e;
    } catch (Exception e) {
      throw new IOException("Could not load the trust store " + parameters.getTrustStorePath() + ": " + e.getMessage(), e);
    }
  }

  private LDAPEntry buildEntry(String dn, Attributes attributes) throws NamingException {
    LDAPEntry entry = new LDAPEntry(dn);
    NamingEnumeration<? extends Attribute> all = attributes.getAll();
    while (all.hasMore()) {
      Attribute attribute = all.next();
      List<Object> values = values(attribute);
      // With the schema enabled, the attribute's definition decides single or multi. A missing or
      // unreadable definition falls back to counting values.
      LDAPEntryAttributeTypeDefinition definition = isSchemaEnabled() ? findAttributeTypeDefinition(attribute.getID()) : null;
      // Example: without a definition, mail with two values becomes multi-valued and cn with one
      // value becomes single-valued.
      boolean single = definition != null ? definition.isSingleValue() : values.size() == 1;
      LDAPEntryAttribute entryAttribute = single ? new LDAPSingleValueEntryAttribute(attribute.getID(), values.get(0))
          : new LDAPMultiValueEntryAttribute(attribute.getID(), values);
      // The definition may be null when the schema is off or the lookup failed.
      entryAttribute.setTypeDefinition(definition);
      entry.addAttribute(entryAttribute);
    }
    return entry;
  }

  private LDAPEntryAttributeTypeDefinition findAttributeTypeDefinition(String name) {
    try {
      return getAttributeTypeDefinition(name);
    } catch (LDAPException e) {
      return null;
    }
  }

  private static List<Object> values(Attribute attribute) throws NamingException {
    List<Object> values = new ArrayList<>();
    NamingEnumeration<?> all = attribute.getAll();
    while (all.hasMore()) {
      values.add(all.next());
    }
    // An attribute with no values yields one null, so callers can always take element 0.
    if (values.isEmpty()) {
      values.add(null);
    }
    return values;
  }

  private static Attributes toAttributes(LDAPEntry entry) {
    // true makes attribute IDs case-insensitive, matching how LDAP compares attribute names.
    Attributes attributes = new BasicAttributes(true);
    for (Map.Entry<String, LDAPEntryAttribute> attribute : entry.getAttributes().entrySet()) {
      attributes.put(toAttribute(attribute.getValue()));
    }
    return attributes;
  }

  private static Attribute toAttribute(LDAPEntryAttribute entryAttribute) {
    Attribute attribute = new BasicAttribute(entryAttribute.getName());
    for (Object value : entryAttribute.getValues()) {
      // Null and empty-string values are dropped, byte arrays are kept as binary, and any other
      // value is sent as its string form. Example: values a, an empty string and 5 give an
      // attribute holding a and 5.
      if (value != null && !"".equals(value)) {
        attribute.add(value instanceof byte[] ? value : String.valueOf(value));
      }
    }
    return attribute;
  }

  /**
   * Results of one search, read as they are asked for. With a page size, each page is requested with the paged results
   * control and the next page is fetched when the current one is used up.
   */
  private class JNDIResultSet implements LDAPResultSet {

    private final String baseDn;
    private final String filter;
    private final SearchControls searchControls = new SearchControls();
    /**
     * Zero or less means no paging: a single request without the paged results control.
     */
    private final int pageSize;
    private final List<SortKey> sortKeys = new ArrayList<>();
    /**
     * Null once closed; hasNext then returns false unless a result was already buffered.
     */
    private NamingEnumeration<SearchResult> results;
    /**
     * One-result look-ahead that hasNext fills and next takes.
     */
    private SearchResult nextResult;
    /**
     * Counts entries handed out by next, not matches on the server.
     */
    private int count;

    JNDIResultSet(String baseDn, String filter, LDAPSearchControls controls) {
      this.baseDn = baseDn;
      this.filter = filter;
      this.pageSize = controls.getPageSize();
      searchControls.setSearchScope(controls.getScope().getValue());
      searchControls.setCountLimit(controls.getMaxResults());
      searchControls.setTimeLimit(controls.getTimeout());
      searchControls.setReturningObjFlag(controls.isReturnObject());
      searchControls.setReturningAttributes(controls.getAttributesToReturn());
      for (LDAPSortKey key : controls.getSortKeys()) {
        sortKeys.add(new SortKey(key.getAttributeName(), key.isAscending(), key.getMatchingRuleId()));
      }
      try {
        // The first page is requested without a cookie.
        requestPage(null);
      } catch (IOException e) {
        // An IOException here comes from encoding the paged or sort control.
        throw new LDAPException(e.getMessage(), LDAPErrorType.UNKNOWN, e);
      } catch (NamingException e) {
        // Clears the controls so a failed search does not leave paging or sort controls on the
        // shared context for the next operation.
        resetControls();
        throw ExceptionUtils.buildLdapException(e);
      }
    }

    private void requestPage(byte[] cookie) throws NamingException, IOException {
      List<Control> requestControls = new ArrayList<>();
      if (pageSize > 0) {
        // Paging is marked critical, so a server without paging support must reject the search
        // instead of returning everything. Sorting is non-critical and may be ignored by the
        // server.
        requestControls.add(new PagedResultsControl(pageSize, cookie, Control.CRITICAL));
      }
      if (!sortKeys.isEmpty()) {
        requestControls.add(new SortControl(sortKeys.toArray(new SortKey[0]), Control.NONCRITICAL));
      }
      // Request controls live on the shared context and apply to every later call on it until they
      // are reset, which close does.
      getContext().setRequestControls(requestControls.isEmpty() ? null : requestControls.toArray(new Control[0]));
      results = getContext().search(baseDn, filter, searchControls);
    }

    private byte[] nextPageCookie() throws NamingException {
      if (pageSize <= 0) {
        return null;
      }
      // Response controls describe the last response on the context, so this must run right after
      // the current page is used up and before any other call on the context.
      Control[] responseControls = getContext().getResponseControls();
      if (responseControls != null) {
        for (Control control : responseControls) {
          if (control instanceof PagedResultsResponseControl) {
            byte[] cookie = ((PagedResultsResponseControl) control).getCookie();
            // An empty cookie means the server has no further pages.
            return cookie != null && cookie.length > 0 ? cookie : null;
          }
        }
      }
      return null;
    }

    @Override
    public boolean hasNext() {
      try {
        // Loops until a result is buffered or the set is closed. A used-up page either leads to a
        // request for the next page or to close, which sets results to null and ends the loop.
        while (nextResult == null && results != null) {
          if (results.hasMore()) {
            nextResult = results.next();
          } else {
            byte[] cookie = nextPageCookie();
            if (cookie != null) {
              requestPage(cookie);
            } else {
              close();
            }
          }
        }
      } catch (SizeLimitExceededException e) {
        // the maximum number of results was reached
        close();
      } catch (NamingException e) {
        // The set is closed before rethrowing, so the context's controls are reset.
        close();
        throw ExceptionUtils.buildLdapException(e);
      } catch (IOException e) {
        close();
        throw new LDAPException(e.getMessage(), LDAPErrorType.UNKNOWN, e);
      }
      return nextResult != null;
    }

    @Override
    public LDAPEntry next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      SearchResult result = nextResult;
      // Cleared before the entry is built, so a failure in buildEntry still moves past this
      // result.
      nextResult = null;
      count++;
      try {
        return buildEntry(result.getNameInNamespace(), result.getAttributes());
      } catch (NamingException e) {
        throw ExceptionUtils.buildLdapException(e);
      }
    }

    @Override
    public List<LDAPEntry> getAllEntries() {
      List<LDAPEntry> entries = new ArrayList<>();
      // Reads every remaining entry, fetching all further pages. Entries already taken by next are
      // not included.
      while (hasNext()) {
        entries.add(next());
      }
      return entries;
    }

    /**
     * The number of entries read so far.
     */
    @Override
    public int getResultSize() {
      return count;
    }

    @Override
    public boolean isLastElement() {
      // Looks ahead one result, which may fetch the next page or close the set when nothing
      // remains.
      return !hasNext();
    }

    @Override
    public void close() {
      if (results != null) {
        try {
          results.close();
        } catch (NamingException e) {
          // nothing left to read
        }
        results = null;
      }
      resetControls();
    }

    private void resetControls() {
      try {
        // The context may already have been closed by disconnect, in which case there is nothing
        // to reset.
        if (context != null) {
          context.setRequestControls(null);
        }
      } catch (NamingException e) {
        throw ExceptionUtils.buildLdapException(e);
      }
    }
  }

  /**
   * The socket factory JNDI is given by class name for ldaps with a custom trust store; it hands out the factory made for
   * the context being created on this thread.
   */
  public static class TrustStoreSocketFactory extends SSLSocketFactory {

    /**
     * Set by bind only around the creation of an ldaps context and removed right after.
     */
    static final ThreadLocal<SSLSocketFactory> CURRENT = new ThreadLocal<>();

    private final SSLSocketFactory delegate;

    private TrustStoreSocketFactory(SSLSocketFactory delegate) {
      this.delegate = delegate;
    }

    public static SSLSocketFactory getDefault() {
      // JNDI calls this static method on the class named in the environment. The delegate is
      // whatever bind set on this thread, so it is null when called at any other time.
      return new TrustStoreSocketFactory(CURRENT.get());
    }

    @Override
    public String[] getDefaultCipherSuites() {
      // Every method forwards to the delegate built from the custom trust store.
      return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
      return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
      return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return delegate.createSocket(address, port, localAddress, localPort);
    }
  }
}
