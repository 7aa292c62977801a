/*
 * Holds where a website request is sent instead: a target host, a protocol, a replacement for the
 * whole key or for its prefix, and the HTTP status code to answer with. All five are plain strings
 * set one by one, and nothing here checks them or how they combine.
 */
package org.mule.extension.s3.api.model;

import java.io.Serializable;

/**
 * Where a website request is redirected to.
 */
public class RedirectRule implements Serializable {

  private static final long serialVersionUID = 1L;

  private String hostName;
  private String protocol;
  private String replaceKeyPrefixWith;
  private String replaceKeyWith;
  /**
   * Kept as text, so a code such as 301 is neither parsed nor range-checked here.
   */
  private String httpRedirectCode;

  public RedirectRule() {}

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    this.hostName = hostName;
  }

  /**
   * Returns the value stored by setProtocol, or null until it is set.
   */
  public String getprotocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getReplaceKeyPrefixWith() {
    return replaceKeyPrefixWith;
  }

  public void setReplaceKeyPrefixWith(String replaceKeyPrefixWith) {
    this.replaceKeyPrefixWith = replaceKeyPrefixWith;
  }

  public String getReplaceKeyWith() {
    return replaceKeyWith;
  }

  public void setReplaceKeyWith(String replaceKeyWith) {
    this.replaceKeyWith = replaceKeyWith;
  }

  public String getHttpRedirectCode() {
    return httpRedirectCode;
  }

  public void setHttpRedirectCode(String httpRedirectCode) {
    this.httpRedirectCode = httpRedirectCode;
  }
}
