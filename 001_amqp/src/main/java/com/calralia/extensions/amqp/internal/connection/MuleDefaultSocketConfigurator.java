/*
 * Builds a RabbitMQ socket configurator from optional settings gathered by a fluent builder, whose
 * build() passes them to the private constructor. When configure runs, it applies the parent's
 * default setup first, then always sets keep-alive, and sets the timeout and each buffer size only
 * when that value was given.
 */
package com.calralia.extensions.amqp.internal.connection;

import com.rabbitmq.client.DefaultSocketConfigurator;

import java.io.IOException;
import java.net.Socket;

/**
 * Socket configurator that applies keep-alive, timeout and buffer size settings on top of the defaults.
 */
public class MuleDefaultSocketConfigurator extends DefaultSocketConfigurator {


  /**
   * A primitive, so a builder that never calls withKeepAlive yields false, and configure applies
   * that false too.
   */
  private boolean keepAlive;
  private Long soTimeout;
  private Integer receiveBufferSize;
  private Integer sendBufferSize;

  private MuleDefaultSocketConfigurator(boolean keepAlive, Long soTimeout, Integer receiveBufferSize, Integer sendBufferSize) {
    this.keepAlive = keepAlive;
    this.soTimeout = soTimeout;
    this.receiveBufferSize = receiveBufferSize;
    this.sendBufferSize = sendBufferSize;
  }

  @Override
  public void configure(Socket socket) throws IOException {
    // Runs first so the settings below override any default the parent applied to the same socket
    // options.
    super.configure(socket);
    socket.setKeepAlive(keepAlive);
    if (soTimeout != null) {
      // Socket read timeout in milliseconds; zero means reads wait indefinitely.
      socket.setSoTimeout(soTimeout.intValue());
    }
    if (receiveBufferSize != null) {
      socket.setReceiveBufferSize(receiveBufferSize);
    }
    if (sendBufferSize != null) {
      socket.setSendBufferSize(sendBufferSize);
    }
  }

  /**
   * Builder implementation for the {@link MuleDefaultSocketConfigurator}
   */
  public static class Builder {

    private boolean keepAlive;
    private Long soTimeout;
    private Integer receiveBufferSize;
    private Integer sendBufferSize;

    /**
     * Private, so callers must start from newInstance.
     */
    private Builder() {}

    public Builder withKeepAlive(boolean keepAlive) {
      this.keepAlive = keepAlive;
      return this;
    }

    public Builder withSoTimeout(Long soTimeout) {
      this.soTimeout = soTimeout;
      return this;
    }

    public Builder withReceiveBufferSize(Integer receiveBufferSize) {
      this.receiveBufferSize = receiveBufferSize;
      return this;
    }

    public Builder withSendBufferSize(Integer sendBufferSize) {
      this.sendBufferSize = sendBufferSize;
      return this;
    }

    /**
     * @return a new {@code Builder} instance
     */
    public static Builder newInstance() {
      return new Builder();
    }

    public MuleDefaultSocketConfigurator build() {
      return new MuleDefaultSocketConfigurator(keepAlive, soTimeout, receiveBufferSize, sendBufferSize);
    }
  }
}
