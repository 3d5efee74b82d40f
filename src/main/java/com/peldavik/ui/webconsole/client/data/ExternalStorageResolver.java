/*
 * Maps a storage ID to its name, or null.
 */
package com.peldavik.ui.webconsole.client.data;

import javax.annotation.Nullable;

public interface ExternalStorageResolver {

  @Nullable
  String getStorageName(String storageId);
}
