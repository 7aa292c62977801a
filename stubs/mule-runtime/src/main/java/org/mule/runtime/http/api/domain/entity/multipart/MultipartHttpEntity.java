package org.mule.runtime.http.api.domain.entity.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.mule.runtime.http.api.domain.entity.HttpEntity;

/** Stand-in: a multipart/form-data body, encoded with its own boundary. */
public class MultipartHttpEntity implements HttpEntity {

  private final Collection<HttpPart> parts;
  private final String boundary = "----part-" + UUID.randomUUID();

  public MultipartHttpEntity(Collection<HttpPart> parts) {
    this.parts = new ArrayList<>(parts);
  }

  public Collection<HttpPart> getParts() {
    return parts;
  }

  public String getBoundary() {
    return boundary;
  }

  @Override
  public byte[] getBytes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (HttpPart part : parts) {
      StringBuilder head = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
          .append(part.getName()).append('"');
      if (part.getFileName() != null) {
        head.append("; filename=\"").append(part.getFileName()).append('"');
      }
      head.append("\r\nContent-Type: ").append(part.getContentType()).append("\r\n\r\n");
      out.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
      out.writeBytes(part.getContent());
      out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  @Override
  public InputStream getContent() {
    return new ByteArrayInputStream(getBytes());
  }
}
