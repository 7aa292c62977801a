/*
 * An in-memory LSInput that a schema resolver can return for an import or include. The constructor
 * sets the system id, the base URI and the schema text, and the text is read through
 * getStringData. The other LSInput properties start as null or false and change only through their
 * setters.
 */
package org.mule.extension.soap.internal.validators;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * A schema held in memory, handed to the schema factory when an import or include asks for it.
 */
class LSInputImpl implements LSInput {

  private String systemId;
  private String baseURI;
  private String stringData;
  private String publicId;
  private String encoding;
  private Reader characterStream;
  private InputStream byteStream;
  private boolean certifiedText;

  /**
   * key is stored as the base URI, against which relative locations inside the schema are
   * resolved. data is the complete schema text returned by getStringData.
   */
  LSInputImpl(String systemId, String key, String data) {
    this.systemId = systemId;
    this.baseURI = key;
    this.stringData = data;
  }

  @Override
  public Reader getCharacterStream() {
    return characterStream;
  }

  @Override
  public void setCharacterStream(Reader characterStream) {
    this.characterStream = characterStream;
  }

  @Override
  public InputStream getByteStream() {
    return byteStream;
  }

  @Override
  public void setByteStream(InputStream byteStream) {
    this.byteStream = byteStream;
  }

  @Override
  public String getStringData() {
    return stringData;
  }

  @Override
  public void setStringData(String stringData) {
    this.stringData = stringData;
  }

  @Override
  public String getSystemId() {
    return systemId;
  }

  @Override
  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

  @Override
  public String getPublicId() {
    return publicId;
  }

  @Override
  public void setPublicId(String publicId) {
    this.publicId = publicId;
  }

  @Override
  public String getBaseURI() {
    return baseURI;
  }

  @Override
  public void setBaseURI(String baseURI) {
    this.baseURI = baseURI;
  }

  @Override
  public String getEncoding() {
    return encoding;
  }

  @Override
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  @Override
  public boolean getCertifiedText() {
    return certifiedText;
  }

  @Override
  public void setCertifiedText(boolean certifiedText) {
    this.certifiedText = certifiedText;
  }
}
