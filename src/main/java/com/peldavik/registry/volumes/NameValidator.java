package com.peldavik.registry.volumes;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.rpc.ErrorResponses;

/**
 * Checks the name a volume is to get in its tenant: it must not be empty, must not name another
 * live volume of the tenant, and must not be the UUID of another live volume (volumes are
 * addressed by either).
 */
public class NameValidator {
  private final VolumeDatabase volumeTable;

  public NameValidator(VolumeDatabase volumeTable) {
    this.volumeTable = volumeTable;
  }

  /**
   * @param currentName the volume's name before a rename, null for a new volume; keeping the
   *     current name passes
   */
  public void validate(String name, String currentName, String volumeUuid, String tenantId,
      DatabaseTransaction transaction) throws ErrorResponseException {
    ErrorResponses.checkArgument(!Strings.isNullOrEmpty(name), "Volume name must not be empty.");
    // Keeping the current name returns before any lookup, so a volume never conflicts with its own
    // name.
    if (name.equals(currentName)) {
      return;
    }
    for (DIRDATAMODEL.FilesystemVolume volume :
        volumeTable.findVolumesByName(name, tenantId, transaction)) {
      // Every volume found under this name in the tenant must be the one being named, else the
      // name is taken.
      ErrorResponses.checkArgument(volume.getUuid().equals(volumeUuid),
          "Volume name %s already exists in tenant %s as %s.", name, tenantId, volume.getUuid());
    }
    DIRDATAMODEL.FilesystemVolume sameUuid = volumeTable.getVolume(name, transaction);
    // This UUID lookup is not limited to the tenant. The name passes if no volume has it as UUID,
    // if that volume is deleted, or if it is the volume's own UUID.
    ErrorResponses.checkArgument(
        sameUuid == null || sameUuid.getDeleted() || name.equals(volumeUuid),
        "Volume name %s is the UUID of another volume.", name);
  }
}
