package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Defines if a checksum should be computed before writing data to Peldavik (on drive-level) and if
 * the drive checksum should be verified for all reads.
 */
public class ChecksumPolicy implements Serializable {

  private static final long serialVersionUID = 1;

  /**
   * Every flag is a Boolean, so an unset flag stays null and can be told apart from an explicit
   * false.
   */
  public static class Builder {
    private Boolean enableServerChecksumComputationBeforeWrite;
    private Boolean enableServerChecksumVerificationAfterRead;
    private Boolean enableClientChecksumComputationBeforeWrite;
    private Boolean enableClientChecksumVerificationAfterRead;

    public Builder enableServerChecksumComputationBeforeWrite(
        Boolean enableServerChecksumComputationBeforeWrite) {
      this.enableServerChecksumComputationBeforeWrite =
          enableServerChecksumComputationBeforeWrite;
      return this;
    }

    public Builder enableServerChecksumVerificationAfterRead(
        Boolean enableServerChecksumVerificationAfterRead) {
      this.enableServerChecksumVerificationAfterRead =
          enableServerChecksumVerificationAfterRead;
      return this;
    }

    public Builder enableClientChecksumComputationBeforeWrite(
        Boolean enableClientChecksumComputationBeforeWrite) {
      this.enableClientChecksumComputationBeforeWrite =
          enableClientChecksumComputationBeforeWrite;
      return this;
    }

    public Builder enableClientChecksumVerificationAfterRead(
        Boolean enableClientChecksumVerificationAfterRead) {
      this.enableClientChecksumVerificationAfterRead =
          enableClientChecksumVerificationAfterRead;
      return this;
    }

    public ChecksumPolicy build() {
      return new ChecksumPolicy(this);
    }
  }

  public ChecksumPolicy() {}

  /**
   * Copies the four flags as they are, nulls included; defaults are applied only by the
   * AsPrimitive getters.
   */
  public ChecksumPolicy(final Builder builder) {
    this.enableServerChecksumComputationBeforeWrite =
        builder.enableServerChecksumComputationBeforeWrite;
    this.enableServerChecksumVerificationAfterRead =
        builder.enableServerChecksumVerificationAfterRead;
    this.enableClientChecksumComputationBeforeWrite =
        builder.enableClientChecksumComputationBeforeWrite;
    this.enableClientChecksumVerificationAfterRead =
        builder.enableClientChecksumVerificationAfterRead;
  }

  /** Toggle server-side checksum computation before writing data to the file system. */
  private Boolean enableServerChecksumComputationBeforeWrite;
  /** Toggle server-side checksum verification of data read from drive. */
  private Boolean enableServerChecksumVerificationAfterRead;
  /** Toggle client-side checksum computation before writing data to the file system. */
  private Boolean enableClientChecksumComputationBeforeWrite;
  /** Toggle client-side checksum verification of data read from drive. */
  private Boolean enableClientChecksumVerificationAfterRead;

  /** @return Toggle server-side checksum computation before writing data to the file system. */
  public Boolean getEnableServerChecksumComputationBeforeWrite() {
    // Null means the flag was never set; use the AsPrimitive variant to get false instead.
    return enableServerChecksumComputationBeforeWrite;
  }

  /** @return Toggle server-side checksum computation before writing data to the file system. */
  public boolean getEnableServerChecksumComputationBeforeWriteAsPrimitive() {
    // A null value maps to false, so an unset flag reads as disabled here and not as the true
    // found in DefaultPolicies.CHECKSUM.
    return (enableServerChecksumComputationBeforeWrite == null)
        ? false
        : enableServerChecksumComputationBeforeWrite;
  }

  /** @return Toggle server-side checksum verification of data read from drive. */
  public Boolean getEnableServerChecksumVerificationAfterRead() {
    return enableServerChecksumVerificationAfterRead;
  }

  /** @return Toggle server-side checksum verification of data read from drive. */
  public boolean getEnableServerChecksumVerificationAfterReadAsPrimitive() {
    // A null value maps to false, the same as an explicit false.
    return (enableServerChecksumVerificationAfterRead == null)
        ? false
        : enableServerChecksumVerificationAfterRead;
  }

  /** @return Toggle client-side checksum computation before writing data to the file system. */
  public Boolean getEnableClientChecksumComputationBeforeWrite() {
    return enableClientChecksumComputationBeforeWrite;
  }

  /** @return Toggle client-side checksum computation before writing data to the file system. */
  public boolean getEnableClientChecksumComputationBeforeWriteAsPrimitive() {
    // A null value maps to false, so callers cannot tell unset from disabled through this getter.
    return (enableClientChecksumComputationBeforeWrite == null)
        ? false
        : enableClientChecksumComputationBeforeWrite;
  }

  /** @return Toggle client-side checksum verification of data read from drive. */
  public Boolean getEnableClientChecksumVerificationAfterRead() {
    return enableClientChecksumVerificationAfterRead;
  }

  /** @return Toggle client-side checksum verification of data read from drive. */
  public boolean getEnableClientChecksumVerificationAfterReadAsPrimitive() {
    // A null value maps to false, the same as an explicit false.
    return (enableClientChecksumVerificationAfterRead == null)
        ? false
        : enableClientChecksumVerificationAfterRead;
  }
}
