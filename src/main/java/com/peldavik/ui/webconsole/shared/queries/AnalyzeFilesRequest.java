package com.peldavik.ui.webconsole.shared.queries;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A query which searches for files that have a certain volume ID and user.
 */
public class AnalyzeFilesRequest implements Serializable {

  private static final long serialVersionUID = 901417077599802642L;

  private static final String USER_QUERY_PARAMETER = "user";
  private static final String VOLUME_QUERY_PARAMETER = "volume_uuid";
  private static final String QUERY_OPERATOR_AND = "AND";
  private static final String QUERY_OPERATOR_IN = "IN";

  private String query;

  @Deprecated
  public AnalyzeFilesRequest() {
  }

  private AnalyzeFilesRequest(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }

  /**
   * Creates a query for all files of a user in a given volume.
   *
   * @param user the user to filter files on
   * @param volumeUuid the volume to create the query for
   * @return The query string. It has the syntax
   *     volume_uuid="[VOLUME_UUID]" AND user="[USER]".
   */
  @Nullable
  public static AnalyzeFilesRequest createQueryMyVolumeFilesRequest(String user,
      String volumeUuid) {
    // Any null or empty argument yields null rather than a partial query, so callers must check
    // the result before use.
    if (user == null || user.isEmpty() || volumeUuid == null || volumeUuid.isEmpty()) {
      return null;
    }
    StringBuilder sb = new StringBuilder();

    // Values are wrapped in double quotes but not escaped, so a value containing a quote changes
    // the query text.
    sb.append(VOLUME_QUERY_PARAMETER).append("=").append("\"" + volumeUuid + "\"");

    sb.append(" ");
    sb.append(QUERY_OPERATOR_AND);
    sb.append(" ");

    sb.append(USER_QUERY_PARAMETER).append("=").append("\"" + user + "\"");

    return new AnalyzeFilesRequest(sb.toString());
  }

  /**
   * Creates a query for all files of a user in the given volumes.
   *
   * @param user the user to filter files on
   * @param volumeUuids the volumes to filter for
   * @return The query string. It has the syntax
   *     user="[USER]" AND volume_uuid IN ["[UUID]", "[UUID]"].
   */
  @Nullable
  public static AnalyzeFilesRequest createQueryMyVolumeFilesRequest(String user,
      Collection<String> volumeUuids) {
    if (user == null || user.isEmpty() || volumeUuids == null || volumeUuids.isEmpty()) {
      return null;
    }

    // A single volume goes to the equality form, volume first; for "v1" and "alice" that gives
    // volume_uuid="v1" AND user="alice".
    if (volumeUuids.size() == 1) {
      return createQueryMyVolumeFilesRequest(user, volumeUuids.iterator().next());
    }

    // List.toString supplies the brackets and ", " separators; for v1 and v2 the clause is IN
    // ["v1", "v2"].
    List<String> quotedUuids = new ArrayList<>();
    for (String uuuid : volumeUuids) {
      quotedUuids.add("\"" + uuuid + "\"");
    }

    StringBuilder sb = new StringBuilder();
    // Here the user clause comes first, the reverse of the single-volume form.
    sb.append(USER_QUERY_PARAMETER).append("=").append("\"" + user + "\"");
    sb.append(" ");
    sb.append(QUERY_OPERATOR_AND);
    sb.append(" ");
    sb.append(VOLUME_QUERY_PARAMETER)
        .append(" ")
        .append(QUERY_OPERATOR_IN)
        .append(" ")
        .append(quotedUuids.toString());

    return new AnalyzeFilesRequest(sb.toString());
  }

  /**
   * Creates a query for all files of a user.
   *
   * @param user for which the query will be created
   * @return The query string in the form user="[USER]".
   */
  @Nullable
  public static AnalyzeFilesRequest createQueryAllMyFilesRequest(String user) {
    // A null or empty user yields null instead of a query that matches every user.
    if (user == null || user.isEmpty()) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(USER_QUERY_PARAMETER).append("=").append("\"" + user + "\"");

    return new AnalyzeFilesRequest(sb.toString());
  }
}
