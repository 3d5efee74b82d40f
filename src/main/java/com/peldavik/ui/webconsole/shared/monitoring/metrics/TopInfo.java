/*
 * Holds one row of a ranked metric: identifiers for client, volume, user, process, directory and
 * file, plus a numeric value, all fixed once built. Instances are made only through the nested
 * Builder, whose build copies each field into a new TopInfo; there are no setters. The nested
 * Process splits the process string into a job id, job name and job type, mapping the leading
 * namespace to a Type constant.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.base.Splitter;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TopInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private String clientUuid;
  private String volumeUuid;
  private String user;
  private String process;
  private String directory;
  private String file;
  /**
   * Defaults to 0.0 when the builder's value was never set.
   */
  private double value;

  public static class Process {
    private static final String PROCESS_FORMAT_SEPARATOR = ":";

    @Nonnull private String jobId;
    private String jobName;
    private Process.Type type;

    /**
     * Each constant pairs the lowercase namespace matched by parse with the label meant for
     * display; PELDAVIK, for example, pairs "peldavik" with "JOB".
     */
    public enum Type {
      QUERY("query", "QUERY"),
      DATAMOVER("datamover", "DATAMOVER"),
      SLURM("slurm", "SLURM"),
      PBS("pbs", "PBS"),
      PELDAVIK("peldavik", "JOB"),
      ;

      private String namespace;
      private String namespaceHumanReadable;

      Type(String namespace, String namespaceHumanReadable) {
        this.namespace = namespace;
        this.namespaceHumanReadable = namespaceHumanReadable;
      }

      public String getNamespace() {
        return namespace;
      }

      public String getNamespaceHumanReadable() {
        return namespaceHumanReadable;
      }

      @Nullable
      public static Type valueByNamespace(String namespace) {
        // Scans the constants in order with a case-sensitive exact match, so "SLURM", an unknown
        // namespace or null returns null rather than throwing.
        for (Type type : Type.values()) {
          if (type.getNamespace().equals(namespace)) {
            return type;
          }
        }
        return null;
      }
    }

    /**
     * jobId is marked non-null but not checked here; parse passes either the whole non-empty text
     * or the middle split component, so it never passes null.
     */
    public Process(String jobId, @Nullable String jobName, @Nullable Type type) {
      this.jobId = jobId;
      this.jobName = jobName;
      this.type = type;
    }

    @Nonnull
    public String getJobId() {
      return jobId;
    }

    @Nullable
    public String getJobName() {
      return jobName;
    }

    @Nullable
    public Type getType() {
      return type;
    }

    /**
     * Parses a process string of the format '{namespace}:{jobId}:{jobName}'. A string without
     * separator is taken as a plain job id without name and type.
     *
     * @param text Process value from TopInfo
     * @return a Process object, or null for a null or empty text
     */
    public static Process parse(String text) {
      if (text == null || text.isEmpty()) {
        return null;
      }

      if (!text.contains(PROCESS_FORMAT_SEPARATOR)) {
        return new Process(text, null, null);
      }

      // Splitter keeps empty pieces, so ":42:" yields three components ("", "42", "") and is
      // accepted, while "a:b" or "a:b:c:d" throws.
      List<String> components = Splitter.on(PROCESS_FORMAT_SEPARATOR).splitToList(text);
      if (components.size() != 3) {
        throw new IllegalStateException("Invalid process format found: " + text);
      }

      // replaceFirst takes a regex and removes the first '/' anywhere in the component; for
      // "/slurm:42:train/step1" the namespace becomes "slurm", the id "42" and, after the trim
      // below, the name "train", giving type SLURM.
      String namespace = components.get(0).replaceFirst("/", "");
      String jobId = components.get(1);
      String jobName = components.get(2);

      // Only the part of the job name before a '/' is kept.
      int index = jobName.indexOf('/');
      if (index >= 0) {
        jobName = jobName.substring(0, index);
      }

      // An empty or unknown namespace leaves the type null while the id and name are still
      // returned.
      Type type = null;
      if (namespace != null && !namespace.isEmpty()) {
        type = Type.valueByNamespace(namespace);
      }

      return new Process(jobId, jobName, type);
    }
  }

  public static class Builder {
    private String clientUuid;
    private String volumeUuid;
    private String user;
    private String process;
    private String directory;
    private String file;
    private double value;

    public Builder clientUuid(String clientUuid) {
      this.clientUuid = clientUuid;
      return this;
    }

    public Builder volumeUuid(String volumeUuid) {
      this.volumeUuid = volumeUuid;
      return this;
    }

    public Builder user(String user) {
      this.user = user;
      return this;
    }

    public Builder process(String process) {
      this.process = process;
      return this;
    }

    public Builder directory(String directory) {
      this.directory = directory;
      return this;
    }

    public Builder file(String file) {
      this.file = file;
      return this;
    }

    public Builder value(double value) {
      this.value = value;
      return this;
    }

    public TopInfo build() {
      return new TopInfo(this);
    }
  }

  @Deprecated
  private TopInfo() {}

  private TopInfo(Builder b) {
    this.clientUuid = b.clientUuid;
    this.volumeUuid = b.volumeUuid;
    this.user = b.user;
    this.process = b.process;
    this.directory = b.directory;
    this.file = b.file;
    this.value = b.value;
  }

  public String getVolumeUuid() {
    return volumeUuid;
  }

  public String getUser() {
    return user;
  }

  public String getProcess() {
    return process;
  }

  public String getDirectory() {
    return directory;
  }

  public String getFile() {
    return file;
  }

  public double getValue() {
    return value;
  }

  public String getClientUuid() {
    return clientUuid;
  }
}
