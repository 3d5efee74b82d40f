/*
 * Describes what a certificate may be used for: the service types it may act as, the hosts it is
 * restricted to and the delegation subjects it is restricted to. The Builder takes the three lists
 * by reference and build() stores those same references. toBuilder passes them back into a new
 * Builder, so the lists are shared rather than copied along the whole path. isEmpty then reports
 * whether any of the three carries an entry.
 */
package com.peldavik.ui.webconsole.shared.certificates;

import java.io.Serializable;
import java.util.List;

public class CertificateSubject implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum ServiceType {
    METADATA_SERVICE("M"),
    STORAGE_SERVICE("D"),
    DIRECTORY_SERVICE("R"),
    CLIENT("C"),
    API_PROXY("A"),
    NFS_PROXY("N"),
    WEBCONSOLE("W"),
    S3_PROXY("S");

    /**
     * One letter per constant, returned by getValue; for example, CLIENT gives "C" and WEBCONSOLE
     * gives "W".
     */
    private String abbreviation;

    ServiceType(String abbreviation) {
      this.abbreviation = abbreviation;
    }

    public String getValue() {
      return abbreviation;
    }
  }

  public enum SubjectRestrictionTargetType {
    TENANT, VOLUME, USER, GROUP
  }

  public static class Builder {
    List<ServiceType> serviceTypes;
    List<String> restrictToHosts;
    List<DelegationSubject> restrictToSubjects;

    public Builder serviceTypes(List<ServiceType> serviceTypes) {
      this.serviceTypes = serviceTypes;
      return this;
    }

    public Builder restrictToHosts(List<String> restrictToHosts) {
      this.restrictToHosts = restrictToHosts;
      return this;
    }

    public Builder restrictToSubjects(List<DelegationSubject> restrictToSubjects) {
      this.restrictToSubjects = restrictToSubjects;
      return this;
    }

    public CertificateSubject build() {
      return new CertificateSubject(this);
    }
  }

  /**
   * Package-private and possibly null; the no-arg constructor leaves all three null, which isEmpty
   * treats as empty.
   */
  List<ServiceType> serviceTypes;
  List<String> restrictToHosts;
  List<DelegationSubject> restrictToSubjects;

  /** Default constructor used for serialization */
  public CertificateSubject() {}

  private CertificateSubject(Builder builder) {
    this.serviceTypes = builder.serviceTypes;
    this.restrictToHosts = builder.restrictToHosts;
    this.restrictToSubjects = builder.restrictToSubjects;
  }

  public List<ServiceType> getServiceTypes() {
    return serviceTypes;
  }

  public List<String> getRestrictToHosts() {
    return restrictToHosts;
  }

  public List<DelegationSubject> getRestrictToSubjects() {
    return restrictToSubjects;
  }

  /**
   * True only if all three lists are null or empty. For example, service types [CLIENT] with no
   * hosts does not count as empty.
   */
  public boolean isEmpty() {
    return (serviceTypes == null || serviceTypes.isEmpty()) && (restrictToHosts == null
        || restrictToHosts.isEmpty()) && (restrictToSubjects == null || restrictToSubjects.isEmpty());
  }

  /**
   * Lets a caller replace one list, such as the hosts, and build a new subject that still shares
   * the other two lists with this one.
   */
  public Builder toBuilder() {
    return new Builder().serviceTypes(serviceTypes).restrictToHosts(restrictToHosts)
        .restrictToSubjects(restrictToSubjects);
  }
}
