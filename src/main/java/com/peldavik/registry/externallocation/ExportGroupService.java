/*
 * Stores export groups in a table and checks them before each write. Each write method checks the
 * caller's permission and opens a database batch with this service registered as its commit
 * listener. It then validates the group against the other stored groups, writes or deletes it, and
 * commits. Export paths must be absolute and unique across groups, path-in-volume must be empty or
 * absolute, volume ids must parse as UUIDs, and client restrictions must parse as subnets. The
 * untyped variants cast their message and delegate to the typed methods.
 */
package com.peldavik.registry.externallocation;

import lombok.SneakyThrows;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION;
import static com.google.common.base.Strings.isNullOrEmpty;
import static com.peldavik.rpc.ErrorResponses.checkArgument;

import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.net.Subnet;
import com.peldavik.proto.CONFIGURATION.CreateGlobalConfigurationResponse;
import com.peldavik.proto.GLOBALCONFIGURATION.Export;
import com.peldavik.proto.GLOBALCONFIGURATION.ExportGroup;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Class for setting, getting and deleting export group configurations. */
public class ExportGroupService extends ExportGroupOperations {
  private final Table2<GLOBALCONFIGURATION.ExportGroup> database;

  public ExportGroupService(Table2<GLOBALCONFIGURATION.ExportGroup> database) {
    this.database = database;
  }

    @SneakyThrows
    private void validateExportGroup(GLOBALCONFIGURATION.ExportGroup exportGroup) {
      for (String client : exportGroup.getRestrictToClientNetworkList()) {
        Subnet.parse(client);
      }
      Set<String> exportPaths = new HashSet<>();
      for (GLOBALCONFIGURATION.ExportGroup otherExportGroup : database.listAll()) {
        if (otherExportGroup.getId().equals(exportGroup.getId())) {
          continue;
        }

        for (GLOBALCONFIGURATION.Export export : otherExportGroup.getExportList()) {
          exportPaths.add(export.getExport());
        }
      }
      for (GLOBALCONFIGURATION.Export export : exportGroup.getExportList()) {
        checkArgument(
                export.getExport().startsWith("/"),
                "Export path \"%s\" must be valid an absolute path",
                export.getExport());
        checkArgument(
                !exportPaths.contains(export.getExport()),
                "Export with path \"%s\" already exists",
                export.getExport());
        exportPaths.add(export.getExport());

        checkArgument(
                isNullOrEmpty(export.getPathInVolume()) || export.getPathInVolume().startsWith("/"),
                "Path in volume (%s) must be valid an absolute path", export.getPathInVolume());

      // The caught exception's text is dropped, so every malformed volume id gets the same fixed
      // message.
      try {
        UUID.fromString(export.getVolumeUuid());
      } catch (IllegalArgumentException ex) {
        // just to create a proper error message in case of any mistakes
        checkArgument(false, "Volume uuid must be a valid uuid");
      }
    }
  }

  /**
   * A null group deletes the entry under id without checking that it exists. Otherwise the given
   * id replaces any id in the message, so the stored group always carries its key.
   */
  public void saveExportGroup(
      AuthorizedPrincipal principal, String id, GLOBALCONFIGURATION.ExportGroup exportGroup) {
    // Permission is checked before the batch is opened, so an unauthorized call touches no data.
    principal.checkPermission(Permission.CONFIGURATION_EXPORTS_SET);

    try (DatabaseTransaction batch = database.newBatch()) {
      batch.addCommitListener(this);
      if (exportGroup == null) {
        this.database.deleteIn(id, batch);
      } else {
        final GLOBALCONFIGURATION.ExportGroup newGroup =
            exportGroup.toBuilder().setId(id).build();
        validateExportGroup(newGroup);

        database.putIn(id, newGroup, batch);
      }
      batch.commit();
    }
  }

  @Override
  public Collection<GLOBALCONFIGURATION.ExportGroup> listExportGroups(
      AuthorizedPrincipal principal, String id) {
    principal.checkPermission(Permission.CONFIGURATION_EXPORTS_GET);
    // A null or empty id lists every group, and an unknown id yields an empty list instead of an
    // error.
    if (isNullOrEmpty(id)) {
      return database.listAll();
    }
    final GLOBALCONFIGURATION.ExportGroup exportGroup = database.get(id);
    if (exportGroup == null) {
      return Collections.emptyList();
    } else {
      return Collections.singletonList(exportGroup);
    }
  }

  public CONFIGURATION.CreateGlobalConfigurationResponse createExportGroup(
      AuthorizedPrincipal principal, GLOBALCONFIGURATION.ExportGroup exportGroup) {
    principal.checkPermission(Permission.CONFIGURATION_EXPORTS_SET);
    checkArgument(
        isNullOrEmpty(exportGroup.getId()),
        "Export group id is generated. Please do not provide id.");

    try (DatabaseTransaction batch = database.newBatch()) {
      batch.addCommitListener(this);

        // Validated while the id is still empty, so no stored group is skipped and every existing
        // path counts as taken.
        validateExportGroup(exportGroup);

        String newId;
        // Draws random UUIDs until one is not already present in this batch. A collision is
        // unlikely, so the loop normally runs once.
        do {
          newId = UUID.randomUUID().toString();
        } while (database.existsIn(newId, batch));
        final GLOBALCONFIGURATION.ExportGroup newGroup =
            exportGroup.toBuilder().setId(newId).build();
        database.putIn(newGroup.getId(), newGroup, batch);
        batch.commit();

        return CONFIGURATION.CreateGlobalConfigurationResponse.newBuilder()
                .setId(newGroup.getId())
                .build();
    }
  }

  public void updateExportGroup(
      AuthorizedPrincipal principal, GLOBALCONFIGURATION.ExportGroup exportGroup) {
    // The id check runs before the permission check, so a missing id is reported even to a caller
    // without permission.
    checkArgument(
        !isNullOrEmpty(exportGroup.getId()),
        "Cannot update export group. Export group id is missing.");
    principal.checkPermission(Permission.CONFIGURATION_EXPORTS_SET);
    try (DatabaseTransaction batch = database.newBatch()) {
      batch.addCommitListener(this);
      // Existence is checked within the batch, so unlike saveExportGroup this method never creates
      // a new group.
      checkArgument(
          database.existsIn(exportGroup.getId(), batch),
          "Cannot update exports configuration. Exports configuration with %s id is not found.",
          exportGroup.getId());
      validateExportGroup(exportGroup);
      database.putIn(exportGroup.getId(), exportGroup, batch);
      batch.commit();
    }
  }

  @Override
  public void deleteExportGroup(AuthorizedPrincipal principal, String id) {
    // Unlike the null branch of saveExportGroup, deleting an unknown id here is an error, and the
    // id check again comes before the permission check.
    checkArgument(
        !isNullOrEmpty(id),
        "Cannot delete export group. Export group id is missing.");
    principal.checkPermission(Permission.CONFIGURATION_EXPORTS_SET);
    try (DatabaseTransaction batch = database.newBatch()) {
      batch.addCommitListener(this);
      checkArgument(
          database.existsIn(id, batch),
          "Cannot delete exports configuration. Exports configuration with %s id is not found.",
          id);
      database.deleteIn(id, batch);
      batch.commit();
    }
  }

  @Override
  public void updateExportGroupUntyped(AuthorizedPrincipal principal, Object message) {
    this.updateExportGroup(principal, (GLOBALCONFIGURATION.ExportGroup) message);
  }

  @Override
  public CONFIGURATION.CreateGlobalConfigurationResponse createExportGroupUntyped(
      AuthorizedPrincipal principal, Object message) {
    return this.createExportGroup(principal, (GLOBALCONFIGURATION.ExportGroup) message);
  }

  @Override
  public void saveExportGroupUntyped(AuthorizedPrincipal principal, String id, Object message) {
    this.saveExportGroup(principal, id, (GLOBALCONFIGURATION.ExportGroup) message);
  }
}
