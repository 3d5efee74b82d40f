/*
 * Lists the certificate menu actions as enum constants keyed by name; DELETE has the same key text
 * as the CA menu's DELETE.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class CertificateActionsKey {

  public enum OperationTypeCertificate implements MenuKey {

    IMPORT_CERTIFICATE, EDIT_CERTIFICATE_RESTRICTION,

    DELETE;

    @Override
    public String getKey() {
      return name();
    }
  }
}
