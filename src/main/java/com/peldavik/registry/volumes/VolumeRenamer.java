/*
 * Looks up the volume's pending update in the cache transaction, checks the principal's
 * VOLUME_CREATE permission on the volume's tenant, then validates the new name against the
 * database inside the same transaction before setting it and recording an audit event. Renaming to
 * the current name returns after the permission check, with no validation, update or audit event.
 */
package com.peldavik.registry.volumes;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.VolumeUpdate;

/**
 * Renames a live volume within a cache transaction. The new name is checked as for a new volume
 * of the tenant; renaming takes the same permission as creating a volume there.
 */
public class VolumeRenamer {
  private final NameValidator nameValidator;

  public VolumeRenamer(NameValidator nameValidator) {
    this.nameValidator = nameValidator;
  }

  public void rename(CacheTransaction cacheTransaction, String volumeUuid, ByteString newName,
      AuthorizedPrincipal principal) throws ErrorResponseException {
    VolumeUpdate volume = cacheTransaction.getVolumeUpdate(volumeUuid);
    // checkFound gets null for a deleted volume as well, so a deleted volume is reported as not
    // found, just like a missing one.
    ErrorResponses.checkFound(volume != null && !volume.isDeleted() ? volume : null,
        "Volume not found %s", volumeUuid);
    principal.checkPermission(Permission.VOLUME_CREATE, volume.getTenantIdBytes());
    if (newName.equals(volume.getNameBytes())) {
      return;
    }
    nameValidator.validate(newName.toStringUtf8(), volume.getName(), volumeUuid,
        volume.getTenantId(), cacheTransaction.getTransaction());
    // Read before updateName so the audit message names the volume's previous name.
    String oldName = volume.getName();
    volume.updateName(newName);
    cacheTransaction.recordAuditEvent(principal.getShortPrincipalName(),
        "Renamed volume '" + oldName + "' to '" + newName.toStringUtf8() + "'",
        DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volumeUuid, null);
  }
}
