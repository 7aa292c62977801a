/*
 * Maps each LDAP attribute syntax OID to a flag that tells whether its values are text, and looks
 * that flag up by OID string. The lookup cuts off any length bound, scans the constants in
 * declaration order and compares the OID exactly. The first match decides, and a miss is an error
 * rather than a default.
 */
package org.mule.extension.ldap.internal.model.datasense;

import java.util.NoSuchElementException;

/**
 * The standard LDAP attribute syntaxes (RFC 4517 and RFC 2252) by OID, with whether their values are human readable.
 */
public enum SyntaxObjectIdentifier {

  /**
   * The second argument is the flag isHumanReadable returns; false marks syntaxes such as BINARY,
   * JPEG, CERTIFICATE and OCTET_STRING, whose values are not text.
   */
  ACI_ITEM("1.3.6.1.4.1.1466.115.121.1.1", false),
  ACCESS_POINT("1.3.6.1.4.1.1466.115.121.1.2", true),
  ATTRIBUTE_TYPE_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.3", true),
  AUDIO("1.3.6.1.4.1.1466.115.121.1.4", false),
  BINARY("1.3.6.1.4.1.1466.115.121.1.5", false),
  BIT_STRING("1.3.6.1.4.1.1466.115.121.1.6", true),
  BOOLEAN("1.3.6.1.4.1.1466.115.121.1.7", true),
  CERTIFICATE("1.3.6.1.4.1.1466.115.121.1.8", false),
  CERTIFICATE_LIST("1.3.6.1.4.1.1466.115.121.1.9", false),
  CERTIFICATE_PAIR("1.3.6.1.4.1.1466.115.121.1.10", false),
  COUNTRY_STRING("1.3.6.1.4.1.1466.115.121.1.11", true),
  DN("1.3.6.1.4.1.1466.115.121.1.12", true),
  DATA_QUALITY("1.3.6.1.4.1.1466.115.121.1.13", true),
  DELIVERY_METHOD("1.3.6.1.4.1.1466.115.121.1.14", true),
  DIRECTORY_STRING("1.3.6.1.4.1.1466.115.121.1.15", true),
  DIT_CONTENT_RULE_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.16", true),
  DIT_STRUCTURE_RULE_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.17", true),
  DL_SUBMIT_PERMISSION("1.3.6.1.4.1.1466.115.121.1.18", true),
  DSA_QUALITY("1.3.6.1.4.1.1466.115.121.1.19", true),
  DSE_TYPE("1.3.6.1.4.1.1466.115.121.1.20", true),
  ENHANCED_GUIDE("1.3.6.1.4.1.1466.115.121.1.21", true),
  FACSIMILE_TELEPHONE_NUMBER("1.3.6.1.4.1.1466.115.121.1.22", true),
  FAX("1.3.6.1.4.1.1466.115.121.1.23", false),
  GENERALIZED_TIME("1.3.6.1.4.1.1466.115.121.1.24", true),
  GUIDE("1.3.6.1.4.1.1466.115.121.1.25", true),
  IA5_STRING("1.3.6.1.4.1.1466.115.121.1.26", true),
  INTEGER("1.3.6.1.4.1.1466.115.121.1.27", true),
  JPEG("1.3.6.1.4.1.1466.115.121.1.28", false),
  MASTER_AND_SHADOW_ACCESS_POINTS("1.3.6.1.4.1.1466.115.121.1.29", true),
  MATCHING_RULE_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.30", true),
  MATCHING_RULE_USE_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.31", true),
  MAIL_PREFERENCE("1.3.6.1.4.1.1466.115.121.1.32", true),
  MHS_OR_ADDRESS("1.3.6.1.4.1.1466.115.121.1.33", true),
  NAME_AND_OPTIONAL_UID("1.3.6.1.4.1.1466.115.121.1.34", true),
  NAME_FORM_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.35", true),
  NUMERIC_STRING("1.3.6.1.4.1.1466.115.121.1.36", true),
  OBJECT_CLASS_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.37", true),
  OID("1.3.6.1.4.1.1466.115.121.1.38", true),
  OTHER_MAILBOX("1.3.6.1.4.1.1466.115.121.1.39", true),
  OCTET_STRING("1.3.6.1.4.1.1466.115.121.1.40", false),
  POSTAL_ADDRESS("1.3.6.1.4.1.1466.115.121.1.41", true),
  PROTOCOL_INFORMATION("1.3.6.1.4.1.1466.115.121.1.42", true),
  PRESENTATION_ADDRESS("1.3.6.1.4.1.1466.115.121.1.43", true),
  PRINTABLE_STRING("1.3.6.1.4.1.1466.115.121.1.44", true),
  SUBTREE_SPECIFICATION("1.3.6.1.4.1.1466.115.121.1.45", true),
  SUPPLIER_INFORMATION("1.3.6.1.4.1.1466.115.121.1.46", true),
  SUPPLIER_OR_CONSUMER("1.3.6.1.4.1.1466.115.121.1.47", true),
  SUPPLIER_AND_CONSUMER("1.3.6.1.4.1.1466.115.121.1.48", true),
  SUPPORTED_ALGORITHM("1.3.6.1.4.1.1466.115.121.1.49", false),
  TELEPHONE_NUMBER("1.3.6.1.4.1.1466.115.121.1.50", true),
  TELETEX_TERMINAL_IDENTIFIER("1.3.6.1.4.1.1466.115.121.1.51", true),
  TELEX_NUMBER("1.3.6.1.4.1.1466.115.121.1.52", true),
  UTC_TIME("1.3.6.1.4.1.1466.115.121.1.53", true),
  LDAP_SYNTAX_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.54", true),
  MODIFY_RIGHTS("1.3.6.1.4.1.1466.115.121.1.55", true),
  LDAP_SCHEMA_DEFINITION("1.3.6.1.4.1.1466.115.121.1.56", true),
  LDAP_SCHEMA_DESCRIPTION("1.3.6.1.4.1.1466.115.121.1.57", true),
  SUBSTRING_ASSERTION("1.3.6.1.4.1.1466.115.121.1.58", true);

  /**
   * Compared with String.equals, so the caller's OID must match it exactly once the bound is cut;
   * surrounding spaces are not trimmed.
   */
  private final String oid;
  private final boolean humanReadable;

  SyntaxObjectIdentifier(String oid, boolean humanReadable) {
    this.oid = oid;
    this.humanReadable = humanReadable;
  }

  public String getOid() {
    return oid;
  }

  /**
   * Whether values of the syntax are human readable; a length bound ("...15{256}") is ignored. An unknown OID throws
   * NoSuchElementException.
   */
  public static boolean isHumanReadable(String syntaxOid) {
    // Cuts at the first '{', e.g. "1.3.6.1.4.1.1466.115.121.1.15{256}" becomes
    // "1.3.6.1.4.1.1466.115.121.1.15", which matches DIRECTORY_STRING and gives true; a null input
    // stays null.
    String oid = syntaxOid != null && syntaxOid.contains("{") ? syntaxOid.substring(0, syntaxOid.indexOf('{')) : syntaxOid;
    // values() returns a new array on each call, and the scan is linear over the constants.
    for (SyntaxObjectIdentifier syntax : values()) {
      if (syntax.oid.equals(oid)) {
        return syntax.humanReadable;
      }
    }
    // Also reached for null input, since no constant's OID equals null; the message quotes the
    // input as given, bound included.
    throw new NoSuchElementException("Unknown syntax " + syntaxOid);
  }
}
