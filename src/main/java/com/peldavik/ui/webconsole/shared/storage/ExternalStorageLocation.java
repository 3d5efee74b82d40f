/*
 * Describes one external storage target: an id, a display name, a comment, a deleted flag, a type
 * tag, and three optional detail objects for S3, Peldavik and Azure. Instances are filled in
 * through the nested Builder and read through getters only. toBuilder copies every field back into
 * a fresh Builder, which is how a changed copy is made. Nothing here ties locationType to which
 * detail object is set; whatever the builder held is stored as is.
 */
package com.peldavik.ui.webconsole.shared.storage;

import java.io.Serializable;

public class ExternalStorageLocation implements Serializable {
private static final long serialVersionUID = 1L;
private String id;
private String name;
private String comment;
private boolean deleted;
private ExternalStorageLocationType locationType;
private ExternalStorageLocationS3 s3;
private ExternalStorageLocationPeldavik peldavik;
private ExternalStorageLocationAzure azure;
public enum ExternalStorageLocationType {
EXTERNAL_STORAGE_PELDAVIK, EXTERNAL_STORAGE_S3, EXTERNAL_STORAGE_AZURE 
}
/**
 * Leaves every field at its default: null references and deleted false.
 */
@Deprecated public ExternalStorageLocation() {}
public static class Builder {
private String id;
private String name;
private String comment;
private boolean deleted;
private ExternalStorageLocationType locationType;
private ExternalStorageLocationS3 s3;
private ExternalStorageLocationPeldavik peldavik;
private ExternalStorageLocationAzure azure;
public Builder id(String id) {
this.id = id;
return this;
}
public Builder name(String name) {
this.name = name;
return this;
}
public Builder comment(String comment) {
this.comment = comment;
return this;
}
public Builder deleted(boolean deleted) {
this.deleted = deleted;
return this;
}
public Builder locationType(ExternalStorageLocationType locationType) {
this.locationType = locationType;
return this;
}
public Builder s3(ExternalStorageLocationS3 s3) {
this.s3 = s3;
return this;
}
public Builder peldavik(ExternalStorageLocationPeldavik peldavik) {
this.peldavik = peldavik;
return this;
}
public Builder azure(ExternalStorageLocationAzure azure) {
this.azure = azure;
return this;
}
public ExternalStorageLocation build() {
// Values are copied at this moment, so later builder calls do not alter an instance already built.
return new ExternalStorageLocation(this);
}
}
public ExternalStorageLocation(Builder builder) {
this.id = builder.id;
this.name = builder.name;
this.comment = builder.comment;
this.deleted = builder.deleted;
this.locationType = builder.locationType;
this.s3 = builder.s3;
this.peldavik = builder.peldavik;
this.azure = builder.azure;
}
public String getId() {
return id;
}
public String getName() {
return name;
}
public String getComment() {
return comment;
}
public boolean isDeleted() {
return deleted;
}
public ExternalStorageLocationType getLocationType() {
return locationType;
}
public ExternalStorageLocationS3 getS3() {
return s3;
}
public ExternalStorageLocationPeldavik getPeldavik() {
return peldavik;
}
public ExternalStorageLocationAzure getAzure() {
return azure;
}
/**
 * Carries all eight fields over, so loc.toBuilder().deleted(true).build() gives a new instance
 * that differs only in the deleted flag and shares the same s3, peldavik and azure objects.
 */
public Builder toBuilder() {
return new Builder()
.id(id)
.name(name)
.comment(comment)
.deleted(deleted)
.locationType(locationType)
.s3(s3)
.peldavik(peldavik)
.azure(azure);
}
}
