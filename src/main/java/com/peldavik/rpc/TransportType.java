/*
 * Transport protocols an Endpoint can carry; Endpoint leaves this null when it is built without a
 * transport.
 */
package com.peldavik.rpc;

public enum TransportType {
  TCP,
  RDMA
}
