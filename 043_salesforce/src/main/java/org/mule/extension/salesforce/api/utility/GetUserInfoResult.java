/*
 * Carries, as a flat mutable bean, what a user-info call returns about the session's user and
 * organization: flags, currency and locale settings, ids, names and limits. Every field has a
 * plain getter and setter with no checks, so the bean holds exactly what was last set. Fields that
 * nobody sets keep Java's defaults: false for booleans, 0 for ints and null for Strings. A false
 * or 0 read back therefore cannot be told apart from a value that was never filled in.
 */
package org.mule.extension.salesforce.api.utility;

import java.io.Serializable;

/**
 * The user and organization of the session.
 */
public class GetUserInfoResult implements Serializable {

  private boolean accessibilityMode;
  private boolean chatterExternal;
  private String currencySymbol;
  /**
   * An int with no unit fixed here. Like sessionSecondsValid, it reads 0 until set, so 0 may mean
   * unset rather than no limit.
   */
  private int orgAttachmentFileSizeLimit;
  /**
   * The org's default currency is kept apart from userDefaultCurrencyIsoCode, so a user's currency
   * can differ from the org's; nothing here compares the two.
   */
  private String orgDefaultCurrencyIsoCode;
  private String orgDefaultCurrencyLocale;
  private boolean orgDisallowHtmlAttachments;
  private boolean orgHasPersonAccounts;
  /**
   * The org's id and name sit in two fields that are set separately, just as the user's are.
   */
  private String organizationId;
  /**
   * Only a flag; the org's default currency code is held in orgDefaultCurrencyIsoCode.
   */
  private boolean organizationMultiCurrency;
  private String organizationName;
  /**
   * Profile and role are held only as ids; their names are not part of this result.
   */
  private String profileId;
  private String roleId;
  /**
   * How long the session stays valid, in seconds, as an int: 7200 means two hours and 900 means
   * fifteen minutes.
   */
  private int sessionSecondsValid;
  private String userDefaultCurrencyIsoCode;
  private String userEmail;
  private String userFullName;
  /**
   * The user's id, login name, full name and email are separate Strings set one by one, so nothing
   * keeps them consistent with each other.
   */
  private String userId;
  private String userLanguage;
  /**
   * Locale, language and time zone stay as the raw Strings given; no parsing into Locale or
   * TimeZone happens here.
   */
  private String userLocale;
  private String userName;
  private String userTimeZone;
  /**
   * userType and userUiSkin are free Strings, and no set of allowed values is enforced.
   */
  private String userType;
  private String userUiSkin;

  public boolean isAccessibilityMode() {
    return accessibilityMode;
  }

  public void setAccessibilityMode(boolean accessibilityMode) {
    this.accessibilityMode = accessibilityMode;
  }

  public boolean isChatterExternal() {
    return chatterExternal;
  }

  public void setChatterExternal(boolean chatterExternal) {
    this.chatterExternal = chatterExternal;
  }

  public String getCurrencySymbol() {
    return currencySymbol;
  }

  public void setCurrencySymbol(String currencySymbol) {
    this.currencySymbol = currencySymbol;
  }

  public int getOrgAttachmentFileSizeLimit() {
    return orgAttachmentFileSizeLimit;
  }

  public void setOrgAttachmentFileSizeLimit(int orgAttachmentFileSizeLimit) {
    this.orgAttachmentFileSizeLimit = orgAttachmentFileSizeLimit;
  }

  public String getOrgDefaultCurrencyIsoCode() {
    return orgDefaultCurrencyIsoCode;
  }

  public void setOrgDefaultCurrencyIsoCode(String orgDefaultCurrencyIsoCode) {
    this.orgDefaultCurrencyIsoCode = orgDefaultCurrencyIsoCode;
  }

  public String getOrgDefaultCurrencyLocale() {
    return orgDefaultCurrencyLocale;
  }

  public void setOrgDefaultCurrencyLocale(String orgDefaultCurrencyLocale) {
    this.orgDefaultCurrencyLocale = orgDefaultCurrencyLocale;
  }

  public boolean isOrgDisallowHtmlAttachments() {
    return orgDisallowHtmlAttachments;
  }

  public void setOrgDisallowHtmlAttachments(boolean orgDisallowHtmlAttachments) {
    this.orgDisallowHtmlAttachments = orgDisallowHtmlAttachments;
  }

  public boolean isOrgHasPersonAccounts() {
    return orgHasPersonAccounts;
  }

  public void setOrgHasPersonAccounts(boolean orgHasPersonAccounts) {
    this.orgHasPersonAccounts = orgHasPersonAccounts;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(String organizationId) {
    this.organizationId = organizationId;
  }

  public boolean isOrganizationMultiCurrency() {
    return organizationMultiCurrency;
  }

  public void setOrganizationMultiCurrency(boolean organizationMultiCurrency) {
    this.organizationMultiCurrency = organizationMultiCurrency;
  }

  public String getOrganizationName() {
    return organizationName;
  }

  public void setOrganizationName(String organizationName) {
    this.organizationName = organizationName;
  }

  public String getProfileId() {
    return profileId;
  }

  public void setProfileId(String profileId) {
    this.profileId = profileId;
  }

  public String getRoleId() {
    return roleId;
  }

  public void setRoleId(String roleId) {
    this.roleId = roleId;
  }

  public int getSessionSecondsValid() {
    return sessionSecondsValid;
  }

  public void setSessionSecondsValid(int sessionSecondsValid) {
    this.sessionSecondsValid = sessionSecondsValid;
  }

  public String getUserDefaultCurrencyIsoCode() {
    return userDefaultCurrencyIsoCode;
  }

  public void setUserDefaultCurrencyIsoCode(String userDefaultCurrencyIsoCode) {
    this.userDefaultCurrencyIsoCode = userDefaultCurrencyIsoCode;
  }

  public String getUserEmail() {
    return userEmail;
  }

  public void setUserEmail(String userEmail) {
    this.userEmail = userEmail;
  }

  public String getUserFullName() {
    return userFullName;
  }

  public void setUserFullName(String userFullName) {
    this.userFullName = userFullName;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getUserLanguage() {
    return userLanguage;
  }

  public void setUserLanguage(String userLanguage) {
    this.userLanguage = userLanguage;
  }

  public String getUserLocale() {
    return userLocale;
  }

  public void setUserLocale(String userLocale) {
    this.userLocale = userLocale;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserTimeZone() {
    return userTimeZone;
  }

  public void setUserTimeZone(String userTimeZone) {
    this.userTimeZone = userTimeZone;
  }

  public String getUserType() {
    return userType;
  }

  public void setUserType(String userType) {
    this.userType = userType;
  }

  public String getUserUiSkin() {
    return userUiSkin;
  }

  public void setUserUiSkin(String userUiSkin) {
    this.userUiSkin = userUiSkin;
  }
}
