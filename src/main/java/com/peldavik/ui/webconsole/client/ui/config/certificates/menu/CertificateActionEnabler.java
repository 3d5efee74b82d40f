/*
 * Decides which certificate menu actions apply by counting selected keys that map to a known
 * CertificateRecord. The one-row getEnabler packs the row into a one-element set and map and hands
 * them to the set-based getEnabler, whose two flags are exposed through hasSelection and
 * hasSingleSelection.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;

import java.util.Map;
import java.util.Set;

public class CertificateActionEnabler {

  private boolean hasSelection;
  private boolean hasSingleSelection;

  public CertificateActionEnabler(boolean hasSelection, boolean hasSingleSelection) {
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
   * A null or empty id yields empty collections and two false flags; an id paired with null data
   * also counts as no selection.
   */
  public final static CertificateActionEnabler getEnabler(String selectedRowId, CertificateRecord selectedRowData) {
    Set<String> mapKey = Sets.newHashSet();
    Map<String, CertificateRecord> certMap = Maps.newHashMap();
    if (!Strings.isNullOrEmpty(selectedRowId)) {
      mapKey.add(selectedRowId);
      certMap.put(selectedRowId, selectedRowData);
    }

    return getEnabler(mapKey, certMap);
  }

  public static CertificateActionEnabler getEnabler(Set<String> selectedKeys,
      Map<String, CertificateRecord> certMap) {

    boolean hasSelection = false;
    boolean hasSingleSelection = false;

    if (selectedKeys != null && !selectedKeys.isEmpty()) {
      for (String key : selectedKeys) {
        // Keys missing from certMap are skipped and do not affect either flag.
        CertificateRecord certAuth = certMap.get(key);
        if (certAuth != null) {
          // Stays true only after exactly one match: the first sets it, a second resets it, later
          // matches leave it false. Keys {a, b, c} with a and c mapped give selection true, single
          // false.
          hasSingleSelection = !hasSelection;
          hasSelection = true;
        }
      }
    }

    return new CertificateActionEnabler(hasSelection, hasSingleSelection);

  }

}
