/*
 * Stores external storage location records in a Table2 database and enforces the rules for
 * changing them. Creates get a fresh UUID key, updates replace a record in place, and deletes keep
 * the record as a stripped marker. Each of these runs in one batch transaction that is committed
 * at the end. Creates and updates share one validation chain: common field checks in
 * validateLocation, then one check for S3, Azure or PELDAVIK details. The untyped overrides cast
 * their argument and forward to the typed methods, and listing hides deleted markers.
 */
package com.peldavik.registry.externallocation;

import static com.peldavik.common.authorization.Permission.CONFIGURATION_EXTERNALLOCATIONS_GET;
import static com.peldavik.common.authorization.Permission.CONFIGURATION_EXTERNALLOCATIONS_SET;
import static com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.PELDAVIK;
import static com.peldavik.proto.RPC.ErrorType.INVALID_ARGUMENTS;
import static com.peldavik.rpc.ErrorResponses.checkArgument;
import static com.peldavik.rpc.ErrorResponses.checkFound;

import com.google.common.base.Strings;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.config.ServiceRegistry;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CONFIGURATION.CreateGlobalConfigurationResponse;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.LicenseManager;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import lombok.SneakyThrows;

public class ExternalLocationHandler extends ExportGroupOperations {
  /**
   * validateUrl uses this to find the end of the scheme and to spot a second scheme later in the
   * URL.
   */
  private static final String SCHEME_SEPARATOR = "://";
  /**
   * hasNoSpaces rejects any character found in this string, so adding characters here widens what
   * names may not contain.
   */
  private static final String SPACE = " ";
  /**
   * Defaults to true; when it is false, createLocation skips the license limit check for every
   * location type.
   */
  private static final BooleanConstant CREATE_REQUIRES_LICENSE_LIMITS =
      new BooleanConstant("externalLocation.createRequiresLicenseLimits", true);
  private final Table2 database;

  private final LicenseManager licenseProvider;

  public ExternalLocationHandler(Table2 database, LicenseManager licenseProvider) {
    this.database = database;
    this.licenseProvider = licenseProvider;
  }

  /**
   * Always throws INVALID_ARGUMENTS whatever the arguments are; saveExportGroupUntyped sends the
   * legacy save path here.
   */
  public void rejectLegacyUpdate(AuthorizedPrincipal p,
                                 String id, ExternalStorageLocation location)
      throws ErrorResponseException {
    throw new ErrorResponseException(
        INVALID_ARGUMENTS, "Use create, get, update, delete calls");
  }

  @SneakyThrows
  public synchronized CreateGlobalConfigurationResponse createLocation(AuthorizedPrincipal p,
                                                          ExternalStorageLocation location) {
    p.checkPermission(CONFIGURATION_EXTERNALLOCATIONS_SET);
    checkArgument(
        Strings.isNullOrEmpty(location.getId()), "External location id is generated. Please do not provide id.");

    if (location.getLocationType() != PELDAVIK && CREATE_REQUIRES_LICENSE_LIMITS.get()) {
      // A limit of 0 or 1 logical bytes counts as no permission for external storage. Only
      // non-PELDAVIK types are checked, and only while the constant is true.
      if (licenseProvider.getLicenseDetails().getLimitedToExternalStorageTotalLogicalBytes() <= 1) {
        throw new ErrorResponseException(INVALID_ARGUMENTS, "Your Peldavik license does not permit external storage usage.");
      }
    }

    try (DatabaseTransaction transaction = database.newBatch()) {
      // Generate an id that is not used yet.
      String id = null;
      // Retries until the random UUID is unused. The handler is locked for the whole transaction,
      // so no other create can claim the same id before the put.
      do {
        id = UUID.randomUUID().toString();
      } while (database.existsIn(id, transaction));
      // The id is set before validation because validateLocation requires an id that is present
      // and equal to the key.
      location = location.toBuilder().setId(id).build();
      // Passing null as the old record skips the checks that block changes to type, id and URL.
      validateLocation(id, location, null);
      database.putIn(id, location, transaction);
      // If validation or the put throws, the method leaves the try block before this line, so it
      // commits nothing.
      transaction.commit();
      return CreateGlobalConfigurationResponse.newBuilder().setId(id).build();
    }
  }

  /**
   * Replaces the whole stored record, so the caller must send a complete location. Validation
   * requires the credentials again (S3 key id and secret, Azure key), even if only the name
   * changes.
   */
  public synchronized void updateLocation(AuthorizedPrincipal p,
                             ExternalStorageLocation location) {
    p.checkPermission(CONFIGURATION_EXTERNALLOCATIONS_SET);
    checkArgument(
        !Strings.isNullOrEmpty(location.getId()),
        "Cannot update external location. Missing external location id");

    try (DatabaseTransaction transaction = database.newBatch()) {
      // The old record is read in the same transaction that later holds the put.
      ExternalStorageLocation old =
          (ExternalStorageLocation) database.getInBatch(location.getId(), transaction);
      checkArgument(
          old != null,
          "External location with id %s not found. So cannot update.",
          location.getId());
      // Passing the old record turns on the checks that keep the location type and the bucket or
      // container URL unchanged.
      validateLocation(location.getId(), location, old);
      database.putIn(location.getId(), location, transaction);
      transaction.commit();
    }
  }

  @Override
  public synchronized void deleteExportGroup(AuthorizedPrincipal p, String id) {
    p.checkPermission(CONFIGURATION_EXTERNALLOCATIONS_SET);
    try (DatabaseTransaction transaction = database.newBatch()) {
      ExternalStorageLocation old = (ExternalStorageLocation) database.getInBatch(id, transaction);
      checkFound(old, "%s not found", id);
      // The entry stays as a deleted marker without name, comment and credentials.
      ExternalStorageLocation.Builder builder = old.toBuilder().clearName().clearComment()
          .setDeleted(true);
      // Only the credentials of the one present detail block are cleared. PELDAVIK details are
      // kept unchanged.
      if (old.hasS3()) {
        builder.setS3(old.getS3().toBuilder().clearAccessKeyId().clearAccessKeySecret());
      } else if (old.hasAzure()) {
        // The Azure container URL is kept and only the access key is cleared.
        builder.setAzure(old.getAzure().toBuilder().clearAccessKey()).build();
      }
      database.putIn(id, builder.build(), transaction);
      transaction.commit();
    }
  }

  /**
   * Shape checks on the whole record run first; the type-specific method runs only after all of
   * them pass.
   */
  @SneakyThrows
  private void validateLocation(
      String id, ExternalStorageLocation location, ExternalStorageLocation old) {
    checkArgument(
        location.hasAzure() ^ location.hasS3() ^ location.hasPeldavik(),
        "Should only have one of S3, Azure or Peldavik external location details");
    checkArgument(location.hasLocationType(), "Requires location type");
    checkArgument(location.hasId(), "Missing location id");
    checkArgument(
        UUID.fromString(location.getId()).hashCode() != 0, "Id is not a UUID");
    // The stored id must equal the key it is written under, so lookups by key and by id agree.
    checkArgument(location.getId().equals(id), "id does not match key");
    checkArgument(location.hasName(), "Missing name");
    checkArgument(hasNoSpaces(location.getName()),
        "Invalid name, must not contain '%s'", SPACE);
    // Only deleteExportGroup sets the deleted flag; callers of create and update may not send it.
    checkArgument(!location.getDeleted(), "Cannot set deleted flag manually");
    // old is null on create, so this check and the next one apply only to updates.
    checkArgument(
        old == null || location.getLocationType() == old.getLocationType(),
        "Cannot change location type");
    checkArgument(
        old == null || location.getId().equals(old.getId()),
        "Cannot change the location id");

    // Dispatch follows the declared type. Each type method then requires the matching detail
    // block, so the type and the details must agree.
    if (location.getLocationType() == ExternalStorageLocation.LocationType.S3) {
      validateS3Location(location, old);
    } else if (location.getLocationType() == PELDAVIK) {
      validatePeldavikLocation(location);
    } else if (location.getLocationType() == ExternalStorageLocation.LocationType.AZURE) {
      validateAzureLocation(location, old);
    } else {
      // Any other enum value of the location type is rejected here.
      throw new ErrorResponseException(
          INVALID_ARGUMENTS, "Unknown type: " + location.getLocationType());
    }
  }

  @SneakyThrows
  static void validateAzureLocation(
      ExternalStorageLocation location, ExternalStorageLocation old) {
    checkArgument(location.hasAzure(), "Missing Azure container location");
    checkArgument(!Strings.isNullOrEmpty(location.getAzure().getContainerUrl()),
        "Missing Azure container url");
    validateUrl(location.getAzure().getContainerUrl());
    checkArgument(!Strings.isNullOrEmpty(location.getAzure().getAccessKey()),
        "Missing Azure shared key");
    // A ':' is rejected before the Base64 check.
    checkArgument(
        !location.getAzure().getAccessKey().contains(":"),
        "Invalid Azure shared key: Azure shared key must not contain a ':' character.");
    // Decoding is only a format check and its result is discarded. A character outside the basic
    // Base64 alphabet, such as '-' or '_', makes it throw.
    try {
      Base64.getDecoder().decode(location.getAzure().getAccessKey().getBytes());
    } catch (IllegalArgumentException e) {
      throw new ErrorResponseException(
          ErrorType.INVALID_ARGUMENTS, "Not a valid base64 encoded access key");
    }
    // The type was already checked to be unchanged, so old also has Azure details and its
    // container URL can be compared.
    if (old != null) {
      checkArgument(
          old.getAzure().getContainerUrl().equals(location.getAzure().getContainerUrl()),
          "Changing URL is not allowed");
    }
  }

  @SneakyThrows
  public static void validateUrl(String containerUrl) {
    try {
      new URL(containerUrl).toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      throw new ErrorResponseException(
          ErrorType.INVALID_ARGUMENTS, "Unable to parse URL due to: ", e);
    }
    int schemEnd = containerUrl.indexOf(SCHEME_SEPARATOR);
    assert schemEnd >= 0;
    String scheme = containerUrl.substring(0, schemEnd).toLowerCase();
    if (!scheme.equals("http") && !scheme.equals("https")) {
      throw new ErrorResponseException(
          INVALID_ARGUMENTS, "Invalid protocol %s for URL %s", scheme, containerUrl);
    }
    // The search starts just past the first separator, so a URL with another "://" in its path is
    // rejected.
    if (containerUrl.indexOf(SCHEME_SEPARATOR, schemEnd + SCHEME_SEPARATOR.length()) != -1) {
      throw new ErrorResponseException(
          INVALID_ARGUMENTS, "Invalid URL %s", containerUrl);
    }
  }

  /**
   * Needs at least one registry entry; ServiceRegistry.validateRegistryList then checks the
   * entries themselves.
   */
  private void validatePeldavikLocation(ExternalStorageLocation location)
      throws ErrorResponseException {
    checkArgument(location.hasPeldavik(), "Missing Peldavik location");
    checkArgument(
        location.getPeldavik().getRegistryCount() > 0, "Missing registry configuration");
    ServiceRegistry.validateRegistryList(location.getPeldavik().getRegistryList());
  }

  /**
   * Same shape as the Azure check, but the access key id and secret are only checked for being
   * non-empty.
   */
  static void validateS3Location(
      ExternalStorageLocation location, ExternalStorageLocation old) {
    checkArgument(location.hasS3(), "Missing S3 location");
    checkArgument(
        !Strings.isNullOrEmpty(location.getS3().getBucketUrl()), "Missing S3 url");
    validateUrl(location.getS3().getBucketUrl());
    checkArgument(
        !Strings.isNullOrEmpty(location.getS3().getAccessKeyId()), "Missing S3 access key id");
    checkArgument(
        !Strings.isNullOrEmpty(location.getS3().getAccessKeySecret()),
        "Missing S3 access key secret");
    // On update the bucket URL must match the stored one exactly.
    if (old != null) {
      checkArgument(
          old.getS3().getBucketUrl().equals(location.getS3().getBucketUrl()),
          "Changing URLs is not allowed");
    }
  }

  /**
   * Checks each character against SPACE, so an empty name returns true.
   */
  private boolean hasNoSpaces(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (SPACE.indexOf(s.charAt(i)) >= 0) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Collection listExportGroups(AuthorizedPrincipal p, String id) {
    p.checkPermission(CONFIGURATION_EXTERNALLOCATIONS_GET);
    // A null or empty id lists every record that is not a deleted marker.
    if (Strings.isNullOrEmpty(id)) {
      return database.listMatching(
          record -> !((ExternalStorageLocation) record).getDeleted());
    }
    ExternalStorageLocation location;
    // The transaction is used only for the read and is never committed.
    try (DatabaseTransaction transaction = database.newBatch()) {
      location = (ExternalStorageLocation) database.getInBatch(id, transaction);
    }
    // A deleted marker is reported with the same message as a missing id.
    checkArgument(
        location != null && !location.getDeleted(),
        "External storage location '%s' does not exist",
        id);
    return Collections.singletonList(location);
  }

  /**
   * Does not check permissions or filter deleted markers; the caller supplies the transaction.
   */
  public ExternalStorageLocation getLocation(String key, DatabaseTransaction transaction) {
    return (ExternalStorageLocation) database.getInBatch(key, transaction);
  }

  @Override
  public void updateExportGroupUntyped(AuthorizedPrincipal p, Object t) {
    updateLocation(p, (ExternalStorageLocation) t);
  }

  @Override
  public CreateGlobalConfigurationResponse createExportGroupUntyped(AuthorizedPrincipal p,
                                                                    Object t) {
    return createLocation(p, (ExternalStorageLocation) t);
  }

  /**
   * Every legacy save is rejected, whatever the arguments are.
   */
  @Override
  public void saveExportGroupUntyped(
      AuthorizedPrincipal p, String s, Object t)
      throws ErrorResponseException {
    rejectLegacyUpdate(p, s, (ExternalStorageLocation) t);
  }
}
