/*
 * Decides which CA menu actions apply by counting how many selected keys map to a known
 * CertificateAuthority. The single-row getEnabler wraps one row into a one-element set and map and
 * delegates to the set-based getEnabler, which computes the two flags read through hasSelection
 * and hasSingleSelection.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.certificates.CertificateAuthority;

import java.util.Map;
import java.util.Set;

public class CaActionEnabler {

  private boolean hasSelection;
  private boolean hasSingleSelection;

  public CaActionEnabler(boolean hasSelection, boolean hasSingleSelection) {
    this.hasSelection = hasSelection;
    this.hasSingleSelection = hasSingleSelection;
  }

  public boolean hasSelection(){
    return hasSelection;
  }

  public boolean hasSingleSelection(){
    return hasSingleSelection;
  }

    /**
     * A null or empty id yields empty collections, so both flags are false; an id with null data
     * also gives false, because the loop skips null entries.
     */
    public final static CaActionEnabler getEnabler(String selectedRowId, CertificateAuthority selectedRowData) {
    Set<String> mapKey = Sets.newHashSet();
    Map<String, CertificateAuthority> certMap = Maps.newHashMap();
    if (!Strings.isNullOrEmpty(selectedRowId)) {
      mapKey.add(selectedRowId);
      certMap.put(selectedRowId, selectedRowData);
    }

    return getEnabler(mapKey, certMap);
  }

  public static CaActionEnabler getEnabler(Set<String> selectedKeys,
                        Map<String, CertificateAuthority> certMap) {

    boolean hasSelection = false;
    boolean hasSingleSelection = false;

    if (selectedKeys != null && !selectedKeys.isEmpty()) {
      for (String key : selectedKeys) {
        // Keys with no CertificateAuthority in certMap are ignored and do not count toward the
        // selection.
        CertificateAuthority certAuth = certMap.get(key);
        if (certAuth != null) {
          // True only after exactly one match: the first match sets it (hasSelection still false),
          // a second clears it, later ones keep it false. Keys {a, b} with only a mapped give
          // selection true, single true.
          hasSingleSelection = !hasSelection;
          hasSelection = true;
        }
      }
    }

    return new CaActionEnabler(hasSelection, hasSingleSelection);

  }

}
