package org.mule.extension.ldap.api.parameters;

/**
 * This enum represents the referral options
 */
public enum Referral {

  /**
   * You don't want to follow referrals and you don't want to receive ReferralExceptions.
   */
  IGNORE("ignore"),

  /**
   * You don't want to follow referrals but you want to receive ReferralExceptions.
   */
  THROW("throw"),

  FOLLOW("follow");

  private String referral;

  /**
   * A constant built through this constructor would return null from toString.
   */
  private Referral() {}

  private Referral(String referral) {
    this.referral = referral;
  }

  /**
   * Returns the lowercase form, for example "ignore" for IGNORE, not the constant name.
   */
  @Override
  public String toString() {
    return referral;
  }
}
