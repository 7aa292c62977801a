/*
 * Result of an injection run, carrying the error text or null.
 */
package com.valrino.software.qflex.mule.analytics.injection;

public class InjectionResponse {
  //null means success
  public String error;

  public InjectionResponse(String error) {
    this.error = error;
  }

}
