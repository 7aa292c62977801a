package org.mule.runtime.http.api.domain.entity.multipart;

/** Stand-in: one part of a multipart body. */
public class HttpPart {

  private final String name;
  private final String fileName;
  private final byte[] content;
  private final String contentType;
  private final int size;

  public HttpPart(String name, String fileName, byte[] content, String contentType, int size) {
    this.name = name;
    this.fileName = fileName;
    this.content = content;
    this.contentType = contentType;
    this.size = size;
  }

  public String getName() {
    return name;
  }

  public String getFileName() {
    return fileName;
  }

  public byte[] getContent() {
    return content;
  }

  public String getContentType() {
    return contentType;
  }

  public int getSize() {
    return size;
  }
}
