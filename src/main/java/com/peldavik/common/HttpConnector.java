package com.peldavik.common;

import com.peldavik.foundation.SslOptions;

import java.net.InetAddress;

import org.eclipse.jetty.io.ConnectionStatistics;

/**
 * The settings of the HTTP(S) listeners of an embedded web server: the plain port, and with TLS
 * the secure port and its certificates, on the given addresses (null: all addresses).
 * The connectors themselves are added to the Jetty server when it is set up.
 */
public class HttpConnector {
  private final int port;

  /**
   * A value of 0 or below means no HTTPS; only a positive port is announced for redirects.
   */
  private final int securePort;

  private final SslOptions sslOptions;

  /**
   * Null or empty means one listener on all addresses.
   */
  private final InetAddress[] addresses;

  /**
   * A negative value keeps Jetty's idle timeout; 0 is passed to Jetty as is.
   */
  private int idleTimeoutMs = -1;

  /**
   * A value of 0 or below keeps Jetty's input buffer size.
   */
  private int inputBufferSize = -1;

  private ConnectionStatistics connectionStatistics;

  public HttpConnector(int port, InetAddress[] addresses) {
    // No secure port and no TLS options, so only plain HTTP is set up.
    this(port, -1, null, addresses);
  }

  public HttpConnector(int port, int securePort, SslOptions sslOptions, InetAddress[] addresses) {
    this.port = port;
    this.securePort = securePort;
    this.sslOptions = sslOptions;
    this.addresses = addresses;
  }

  /** Idle connections are closed after this many milliseconds. */
  public void setIdleTimeout(int idleTimeoutMs) {
    this.idleTimeoutMs = idleTimeoutMs;
  }

  public void setInputBufferSize(int inputBufferSize) {
    this.inputBufferSize = inputBufferSize;
  }

  /** The connectors report their connections to these statistics. */
  public void setConnectionStatistics(ConnectionStatistics connectionStatistics) {
    this.connectionStatistics = connectionStatistics;
  }

  int getPort() {
    return port;
  }

  int getSecurePort() {
    return securePort;
  }

  SslOptions getSslOptions() {
    return sslOptions;
  }

  InetAddress[] getAddresses() {
    return addresses;
  }

  int getIdleTimeout() {
    return idleTimeoutMs;
  }

  int getInputBufferSize() {
    return inputBufferSize;
  }

  ConnectionStatistics getConnectionStatistics() {
    return connectionStatistics;
  }
}
