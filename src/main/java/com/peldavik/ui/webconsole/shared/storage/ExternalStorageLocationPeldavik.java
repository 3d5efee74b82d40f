/*
 * Registry names are gathered on the nested Builder, one at a time or in bulk, and the built
 * object exposes that same list.
 */
package com.peldavik.ui.webconsole.shared.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Serializable holder for the registry list of a Peldavik storage target.
 */
public class ExternalStorageLocationPeldavik implements Serializable {
private static final long serialVersionUID = 1L;
private List<String> registries;
@Deprecated public ExternalStorageLocationPeldavik() {}
public static class Builder {
private List<String> registries;
/**
 * The list is created on the first add, so a builder that never adds builds an instance whose
 * getRegistries returns null rather than an empty list.
 */
public Builder addRegistry(String elem) {
if (this.registries == null) {
this.registries = new ArrayList<>();}
this.registries.add(elem);
return this;
}
/**
 * A null collection makes ArrayList.addAll throw NullPointerException.
 */
public Builder addAllRegistry(Collection<String> elems) {
if (this.registries == null) {
this.registries = new ArrayList<>();}
this.registries.addAll(elems);
return this;
}
public ExternalStorageLocationPeldavik build() {
return new ExternalStorageLocationPeldavik(this);
}
}
public ExternalStorageLocationPeldavik(Builder builder) {
// Shares the builder's list, so registries added through the same builder after build also appear
// here.
this.registries = builder.registries;
}
public List<String> getRegistries() {
return registries;
}
}
