/*
 * Holds one resolved RPC target: its target name, a socket address, an encryption flag, a
 * transport and connection options. Only the encryption flag can change after construction,
 * through enableEncryption, which ResolveCallback calls when the owning handle requires
 * encryption.
 */
package com.peldavik.rpc;

import java.net.InetSocketAddress;

/** Represents an RPC endpoint. */
public class Endpoint {
  private String rpcTarget;
  private InetSocketAddress address;
  private boolean encrypted;
  private TransportType transport;
  private NetworkQos connectionOptions;

  /**
   * Leaves the transport null and encryption off, but still creates default NetworkQos options, so
   * getConnectionOptions never returns null for this constructor.
   */
  public Endpoint(String rpcTarget, InetSocketAddress address) {
    this.rpcTarget = rpcTarget;
    this.address = address;
    this.encrypted = false;
    connectionOptions = new NetworkQos();
  }

  public Endpoint(
      String rpcTarget,
      InetSocketAddress address,
      boolean encrypted,
      TransportType transport,
      NetworkQos connectionOptions) {
    this.rpcTarget = rpcTarget;
    this.address = address;
    this.encrypted = encrypted;
    this.transport = transport;
    this.connectionOptions = connectionOptions;
  }

  /**
   * Same as the full constructor except that connection options are a fresh default NetworkQos.
   */
  public Endpoint(
      String rpcTarget, InetSocketAddress address, boolean encrypted, TransportType transport) {
    this.rpcTarget = rpcTarget;
    this.address = address;
    this.encrypted = encrypted;
    this.transport = transport;
    connectionOptions = new NetworkQos();
  }

  public String getRpcTarget() {
    return rpcTarget;
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  public boolean getEncryptTraffic() {
    return encrypted;
  }

  /**
   * One-way switch: there is no method to turn encryption off again.
   */
  public void enableEncryption() {
    this.encrypted = true;
  }

  public TransportType getTransport() {
    return transport;
  }

  public NetworkQos getConnectionOptions() {
    return connectionOptions;
  }

  @Override
  public String toString() {
    // Adds ",encrypted" inside the parentheses only when the flag is set, so an unencrypted
    // endpoint prints as the target name followed by the address in parentheses.
    return rpcTarget + "(" + address.toString() + (encrypted ? ",encrypted" : "") + ")";
  }
}
