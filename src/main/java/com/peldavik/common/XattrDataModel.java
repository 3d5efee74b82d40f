package com.peldavik.common;

import com.google.gson.Gson;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JSON values of the system extended attributes (written and read with Gson; the field names
 * are the JSON keys, unset boxed fields are left out).
 */
public final class XattrDataModel {
  private XattrDataModel() {
  }

  /** One version of a file, in the "versions" attribute (a JSON list of these). */
  public static class VersionsXattrValue {
    /**
     * The field names are the JSON keys, so renaming one changes the attribute's format.
     */
    public String handle;
    public long start_version;
    public long end_version;
    public String snapshot_timestamp;
    public String snapshot_name;
    /**
     * Boxed so that an unset value stays null and is left out of the JSON.
     */
    public Long size;
    public Long last_modified_seconds;

    public VersionsXattrValue(String handle, long startVersion, long endVersion) {
      this.handle = handle;
      this.start_version = startVersion;
      this.end_version = endVersion;
    }

    public void setSnapshotTimestamp(String snapshotTimestamp) {
      this.snapshot_timestamp = snapshotTimestamp;
    }

    public void setSnapshotName(String snapshotName) {
      this.snapshot_name = snapshotName;
    }

    /** The entries of a "versions" attribute value. */
    public static List<VersionsXattrValue> parseList(String json) {
      VersionsXattrValue[] values = new Gson().fromJson(json, VersionsXattrValue[].class);
      // Gson returns null for empty input, which becomes an empty list. Arrays.asList is
      // fixed-size, so a parsed non-empty list cannot grow.
      return values == null ? new ArrayList<>() : Arrays.asList(values);
    }
  }

  /** Where a file's data lies: the layout and, per segment, the hosts of each stripe. */
  public static class PhysicalLayoutXattrValue {
    public int object_size;
    public long block_size;
    public int stripe_count;
    public List<Segment> segments;

    public static class Segment {
      public long start;
      public long length;
      public List<List<String>> stripes;
      /** Set only for files whose segments have layouts of their own. */
      public Integer object_size;
      /**
       * Like object_size, this stays null, and out of the JSON, unless the segment has a layout of
       * its own.
       */
      public Long block_size;
      public Integer stripe_count;
    }
  }

  /** One quota that applies to a file, in the "quotas" attribute. */
  public static class QuotasXattrValue {
    public long usage;
    public long limit;
    public String type;
    public String consuming_entity;
    public String entity_type;
  }

  /** The retention lock of a file. */
  public static class RetentionLockXattrValue {
    public boolean delete_after_retention_time;
    public boolean retain_until_retention_time;
    public boolean immutable;
    public boolean may_extend_retention_time;
    public boolean may_shorten_retention_time;
    public boolean may_modify_retention_lock;
    /** ISO-8601 instant. */
    public String retention_time;
  }

  /** Who the caller is, in the "whoami" attribute. */
  public static class WhoAmiXattrValue {
    public String username;
    /**
     * Starts as an empty list, so the JSON holds [] rather than no key when nothing is added.
     */
    public List<String> groups = new ArrayList<>();
    public List<String> tenants = new ArrayList<>();
    public boolean privileged_access;
    public String authentication_source;
  }

  /** Why a file is damaged, in the "error_status" attribute. */
  public static class FileErrorDetailsXattrValue {
    public String error_code;
    public long timestamp_s;
    public String details;

    public FileErrorDetailsXattrValue(FileErrorDetails errorDetails) {
      // The enum constant's name is stored, so renaming a constant changes the attribute's text.
      this.error_code = errorDetails.getErrorCode().name();
      this.timestamp_s = errorDetails.getTimestampS();
      this.details = errorDetails.getDetails();
    }
  }
}
