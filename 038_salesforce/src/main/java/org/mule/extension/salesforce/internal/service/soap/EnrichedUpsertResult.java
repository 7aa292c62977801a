/*
 * Presents an existing UpsertResult as its own object while carrying an extra SObject payload
 * alongside it. Each overridden accessor, mutator, serialisation method and Object method forwards
 * to the wrapped result. The payload stays local and is not sent or received. Setters therefore
 * change the wrapped instance, so anyone else holding that instance sees those changes.
 */
package org.mule.extension.salesforce.internal.service.soap;

import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

import java.io.IOException;

import javax.xml.namespace.QName;

public class EnrichedUpsertResult extends UpsertResult {

  /**
   * Holds the real upsert state. The fields inherited from UpsertResult are bypassed by every
   * method shown here.
   */
  private final UpsertResult wrapped;
  /**
   * Kept only on this wrapper: equals, hashCode, toString, write and load never consider it.
   */
  private SObject payload;

  /**
   * There is no null check, so a null argument surfaces as a NullPointerException at the first
   * forwarded call.
   */
  public EnrichedUpsertResult(UpsertResult wrapped) {
    this.wrapped = wrapped;
  }

  public SObject getPayload() {
    return payload;
  }

  public void setPayload(SObject payload) {
    this.payload = payload;
  }

  /**
   * Equality is decided entirely by the wrapped result, so two wrappers with different payloads
   * can compare equal.
   */
  public boolean equals(Object obj) {
    return wrapped.equals(obj);
  }

  public boolean getCreated() {
    return wrapped.getCreated();
  }

  public com.sforce.soap.partner.Error[] getErrors() {
    return wrapped.getErrors();
  }

  public void setErrors(com.sforce.soap.partner.Error[] errors) {
    wrapped.setErrors(errors);
  }

  public String getId() {
    return wrapped.getId();
  }

  public void setId(String id) {
    wrapped.setId(id);
  }

  public boolean getSuccess() {
    return wrapped.getSuccess();
  }

  /**
   * Delegates like equals does, which keeps the two consistent.
   */
  public int hashCode() {
    return wrapped.hashCode();
  }

  public boolean isCreated() {
    return wrapped.isCreated();
  }

  public void setCreated(boolean created) {
    wrapped.setCreated(created);
  }

  public boolean isSuccess() {
    return wrapped.isSuccess();
  }

  public void setSuccess(boolean success) {
    wrapped.setSuccess(success);
  }

  /**
   * Only the wrapped result is serialised. The payload never reaches the XML stream.
   */
  public void write(QName element, XmlOutputStream out, TypeMapper typeMapper) throws IOException {
    wrapped.write(element, out, typeMapper);
  }

  public void load(XmlInputStream in, TypeMapper typeMapper) throws IOException, ConnectionException {
    wrapped.load(in, typeMapper);
  }

  public String toString() {
    return wrapped.toString();
  }
}
