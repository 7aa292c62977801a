/*
 * Collects fixed strings: authentication field names, HTTP header names, JSON response keys, and
 * names for documents, renditions, objects, picklists and audit trails, plus format and action
 * labels. The outer class is abstract, and each nested class is final with a private constructor,
 * so constants are reached only statically, as in VeevaVaultConstant.Response.SESSION_ID. Each
 * value is used verbatim, so case and underscores must stay exactly as written.
 */
package org.mule.extension.veevavault.internal.param;

/**
 * VAULT constant variables
 */
public abstract class VeevaVaultConstant {


  /**
   * Authentication VAULT constants
   */
  public static final class Authentication {

    // Private constructor to prevent instantiation
    private Authentication() {}


    // User name and password
    public static final String USERNAME = "username";
    /**
     * Holds a key name, not a credential value.
     */
    public static final String PASSWORD = "password";

  }

  /**
   * Header VAULT constants
   */

  public static final class Headers {

    // Prevent instantiation
    private Headers() {}

    /**
     * Header names match regardless of case under HTTP. The daily and burst names differ only in
     * their middle word.
     */
    public static final String VAULT_API_DAILY_LIMIT = "X-VaultAPI-DailyLimitRemaining";

    public static final String VAULT_API_BURST_LIMIT = "X-VaultAPI-BurstLimitRemaining";

    public static final String X_VAULT_API_CLIENT_ID = "X-VaultAPI-ClientID";

  }



  /**
   * Common VAULT constants
   */

  public static final class Common {

    /**
     * Private like every nested holder's constructor, so no instance can be made.
     */
    private Common() {}

    // name and label
    public static final String NAME = "name";
    public static final String LABEL = "label";


    // VALUE
    public static final String VALUE = "value";
    // type
    public static final String TYPE = "type";
    // required
    public static final String REQUIRED = "required";
    // editable
    public static final String EDITABLE = "editable";
    // status
    public static final String STATUS = "status";

    // format
    public static final String CSV = "CSV";
    /**
     * CSV and JSON equal MetadataContentFormat.CSV.name() and JSON.name(), so an enum name can be
     * compared with these strings directly.
     */
    public static final String JSON = "JSON";

    public static final String SIZE = "size";
    public static final String QUERYABLE = "queryable";

    // actions
    public static final String CREATE = "CREATE";
    /**
     * CREATE and UPDATE equal the VaultObjectOptions constant names. DELETE and RETRIEVE have no
     * counterpart in that enum.
     */
    public static final String UPDATE = "UPDATE";
    public static final String DELETE = "DELETE";
    public static final String RETRIEVE = "RETRIEVE";

    public static final String SINGLE = "SINGLE";
    public static final String MULTIPLE = "MULTIPLE";

    // Client identification parts
    public static final String COMPANY = "examplevendor";
    /**
     * Lower-case parts of the client identification, kept next to COMPANY and PROGRAM.
     */
    public static final String CLIENT = "client";
    public static final String SERVER = "server";
    public static final String PROGRAM = "vaultconnector";

  }

  /**
   * Response attributes
   */

  public static final class Response {

    private Response() {}

    /**
     * SUCCESS and FAILURE are upper-case status values, unlike the camel-case response keys.
     */
    public static final String SUCCESS = "SUCCESS";

    // response attribute
    public static final String SESSION_ID = "sessionId";
    public static final String USER_ID = "userId";

    /**
     * Error code value, a different string from the sessionId key above.
     */
    public static final String INVALID_SESSION_ID = "INVALID_SESSION_ID";

    public static final String RESPONSE_STATUS = "responseStatus";
    public static final String RESPONSE_MESSAGE = "responseMessage";
    public static final String RESPONSE_DETAILS = "responseDetails";


    // Pagination
    public static final String NEXT_PAGE = "next_page";
    /**
     * Paging keys. Only next_page contains an underscore.
     */
    public static final String OFFSET = "offset";
    public static final String LIMIT = "limit";
    public static final String TOTAL = "total";

    public static final String FAILURE = "FAILURE";

    // Error
    public static final String ERRORS = "errors";
    public static final String MESSAGE = "message";
    /**
     * The same string as Common.TYPE, and DATA equals Audit.DATA, so either constant gives the
     * same key.
     */
    public static final String TYPE = "type";
    public static final String ERROR_TYPE = "errorType";
    public static final String DATA = "data";

    // Connectivity error type
    public static final String CONNECTIVITY = "CONNECTIVITY";

  }


  /**
   * Document VAULT constants
   */

  public static final class Documents {

    private Documents() {}

    /**
     * Singular and plural forms are separate constants.
     */
    public static final String DOCUMENTS = "documents";
    public static final String DOCUMENT = "document";
    // Document Metadata Types
    public static final String TYPES = "types";
    public static final String SUBTYPES = "subtypes";
    public static final String CLASSIFICATIONS = "classifications";
    public static final String PROPERTIES = "properties";

    // Document Auto Number Field name
    public static final String AUTONUMBER = "Autonumber";

    public static final String ID = "id";

    // Document fields
    public static final String FILENAME = "filename__v";
    /**
     * Field names keep their double-underscore suffix exactly as written.
     */
    public static final String BINDER = "binder__v";

    // METADATA FORMAT
    public static final String DOCUMENT_METADATA = "DocumentMetadata";
    public static final String DOCUMENT_OBJECT = "DocumentObject";
    public static final String EXPORT = "EXPORT";
    public static final String URL = "url";
    public static final String JOB_ID = "job_id";
  }



  /**
   * Document Rendition VAULT constants
   */

  public static final class DocumentRenditions {

    private DocumentRenditions() {}

    /**
     * documentId is camel case while rendition_type uses an underscore, so each must be used as
     * written.
     */
    public static final String DOCUMENT_ID = "documentId";
    public static final String RENDITION_TYPE = "rendition_type";
    public static final String FILE = "file";
  }

  /**
   * Vault Object VAULT constants
   */

  public static final class VaultObjects {

    private VaultObjects() {}

    public static final String OBJECTS = "objects";
    public static final String OBJECT = "object";
    public static final String FIELDS = "fields";
    /**
     * Object field name with the same double-underscore suffix as the document fields.
     */
    public static final String ACTIVE = "active__v";

    public static final String OBJECT_METADATA = "ObjectMetadata";


  }

  /**
   * Picklist VAULT constants
   */

  public static final class Picklists {

    private Picklists() {}



    public static final String PICKLISTS = "picklists";
    /**
     * picklistValues is camel case, unlike the all-lower-case picklists.
     */
    public static final String PICKLISTVALUES = "picklistValues";

  }

  /**
   * Audit VAULT constants
   */

  public static final class Audit {

    private Audit() {}

    public static final String AUDITTRAILS = "audittrails";
    public static final String DATA = "data";

    /**
     * Upper case, unlike AUDITTRAILS, so the two strings differ beyond their suffix.
     */
    public static final String AUDITDETAILS = "AUDITDETAILS";


  }
}
