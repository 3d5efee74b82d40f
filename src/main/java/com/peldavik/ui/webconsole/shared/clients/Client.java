/*
 * Holds what the console knows about one connected client (identity, mount details, OS strings,
 * traffic counters, mounted volumes and the service descriptor it reports through), all filled
 * through setters. The only logic classifies the client. extractGroupIdByGroupType picks a group
 * id and, for type grouping, calls determineClientType. That method reads the descriptor's service
 * type and, for plain CLIENT services, calls getClientOsType, which looks for substrings in the
 * kernel or OS string. Nothing is cached, so every call reflects the current field values.
 */
package com.peldavik.ui.webconsole.shared.clients;

import com.google.common.base.Strings;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

/** Represents a client */
public class Client implements Serializable {
  private static final long serialVersionUID = 4L;
  /**
   * Group id shared by every client when grouping is NONE, so all of them fall into one bucket.
   */
  private static final String UNGROUPED_ID = "ungroupedForUI";

  public enum ClientType {
    S3,
    NFS,
    NATIVE,
    NATIVE_WINDOWS,
    NATIVE_MACOS,
    UNKNOWN
  }

  public enum OsType {
    // Only possible targets for "Native clients"
    LINUX,
    WINDOWS,
    MACOS,
    UNKNOWN
  }

  public enum ClientGroupType {
    NONE,
    CLIENT_TYPE
  }

  private String clientUuid;
  private String statusUrl;
  private String mountPoint;
  private String mountUser;
  private String hostname;
  private String version;
  private String clientOs;
  private String clientKernel;
  private long throughput;
  private long iops;
  private long bytesTransferred;
  private List<String> mountedVolumeUuidList;
  private ServiceDescriptor service;

  public Client() {}

  public String getClientUuid() {
    return clientUuid;
  }

  public void setClientUuid(String clientUuid) {
    this.clientUuid = clientUuid;
  }

  public String getStatusUrl() {
    return statusUrl;
  }

  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }

  public String getMountPoint() {
    return mountPoint;
  }

  public void setMountPoint(String mountPoint) {
    this.mountPoint = mountPoint;
  }

  public String getMountUser() {
    return mountUser;
  }

  public void setMountUser(String mountUser) {
    this.mountUser = mountUser;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getClientOs() {
    return clientOs;
  }

  public void setClientOs(String clientOs) {
    this.clientOs = clientOs;
  }

  public String getClientKernel() {
    return clientKernel;
  }

  public void setClientKernel(String clientKernel) {
    this.clientKernel = clientKernel;
  }

  public long getThroughput() {
    return throughput;
  }

  public void setThroughput(long throughput) {
    this.throughput = throughput;
  }

  public long getIops() {
    return iops;
  }

  public void setIops(long iops) {
    this.iops = iops;
  }

  public long getBytesTransferred() {
    return bytesTransferred;
  }

  public void setBytesTransferred(long bytesTransferred) {
    this.bytesTransferred = bytesTransferred;
  }

  public List<String> getMountedVolumeUuidList() {
    return mountedVolumeUuidList;
  }

  public void setMountedVolumeUuidList(List<String> mountedVolumeUuidList) {
    this.mountedVolumeUuidList = mountedVolumeUuidList;
  }

  public ServiceDescriptor getService() {
    return service;
  }

  public void setService(ServiceDescriptor service) {
    this.service = service;
  }

  /**
   * A null type throws NullPointerException at the switch. The trailing throw is reached only by a
   * ClientGroupType constant that has no case here. Example: a Linux native client under
   * CLIENT_TYPE grouping gets the id "NATIVE".
   */
  public String extractGroupIdByGroupType(ClientGroupType type) {
    switch (type) {
      case NONE:
        return UNGROUPED_ID;
      case CLIENT_TYPE:
        return determineClientType().name();
    }
    throw new IllegalStateException("Unknown client group type: " + type);
  }

  @Nonnull // Will return ClientType.UNKNOWN by default
  public ClientType determineClientType() {
    // A missing descriptor or service type yields UNKNOWN rather than an exception, which keeps
    // the Nonnull promise.
    if (service == null || service.getServiceType() == null) {
      return ClientType.UNKNOWN;
    }
    // Proxy services map straight to their client type, and only CLIENT looks at the operating
    // system. Any other service type falls through to the exception below.
    switch (service.getServiceType()) {
      case S3_PROXY:
        return ClientType.S3;
      case NFS_PROXY:
        return ClientType.NFS;
      case CLIENT:
        // getClientOsType never returns null, so the inner switch cannot fail on null. Only a new
        // OsType constant without a case reaches the throw after it.
        OsType clientOsType = getClientOsType();
        switch (clientOsType) {
          case LINUX:
            return ClientType.NATIVE;
          case MACOS:
            return ClientType.NATIVE_MACOS;
          case WINDOWS:
            return ClientType.NATIVE_WINDOWS;
          case UNKNOWN:
            return ClientType.UNKNOWN;
        }
        throw new IllegalStateException("Unknown OS type: " + clientOsType);
    }
    throw new IllegalStateException("Invalid client type: " + service.getServiceType());
  }

  @Nonnull // Will return OsType.UNKNOWN by default
  public OsType getClientOsType() {
    // prefer kernel, otherwise try clientOs as fallback
    String s = Strings.isNullOrEmpty(clientKernel) ? clientOs : clientKernel;

    if (Strings.isNullOrEmpty(s)) {
      return OsType.UNKNOWN;
    }

    // Expected darwin, linux, or windows values in clientKernel
    if (s.toLowerCase().contains("darwin")
        || s.toLowerCase().contains("macos")
        || s.toLowerCase().contains("os x")) {
      return OsType.MACOS;
    }
    // Tested only after the macOS markers, and matches are case-insensitive with the first test
    // that matches winning. So "Darwin on Windows host" gives MACOS.
    if (s.toLowerCase().contains("windows")) {
      return OsType.WINDOWS;
    }
    // Linux kernel or a known Linux distribution name
    if (s.toLowerCase().contains("linux")
        || s.toLowerCase().contains("centos")
        || s.toLowerCase().contains("debian")
        || s.toLowerCase().contains("rhel")
        || s.toLowerCase().contains("red hat")
        || s.toLowerCase().contains("ubuntu")
        || s.toLowerCase().contains("suse")
        || s.toLowerCase().contains("fedora")) {
      return OsType.LINUX;
    }
    // Reached by non-empty strings that match no marker, for example "FreeBSD 13".
    return OsType.UNKNOWN;
  }
}
