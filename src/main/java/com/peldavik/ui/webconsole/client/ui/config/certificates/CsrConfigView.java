/*
 * Declares the view contract for the CSR and CA configuration list. A presenter pushes CSR rows,
 * detail rows and CAs in through the setters, and subscribes to user actions through the observer
 * methods. Each of those methods returns a registration that can remove the subscription.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.shared.certificates.CertificateAuthority;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.CreateCaRequest;
import com.peldavik.ui.webconsole.shared.certificates.DecideCsrRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

public interface CsrConfigView extends GenericListView {
  void setData(List<CertificateSigningRequest> newData, Map<String, Integer> rowCount);
  void setDetails(List<CertificateSigningRequest> detailsCsrList, List<String> hiddenRows);
  void setCas(List<CertificateAuthority> newData);
  HandlerRegistration addExpandCsrObserver(Observer<String> observer);
  HandlerRegistration addDeleteCsrObserver(Observer<List<String>> observer);
  HandlerRegistration addDecideCsrObserver(Observer<List<DecideCsrRequest>> observer);
  HandlerRegistration addImportCsrObserver(Observer<CertificateSigningRequest> observer);
  HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer);
  HandlerRegistration addCreateCaObserver(Observer<CreateCaRequest> observer);
  HandlerRegistration addDeleteCaObserver(Observer<List<String>> observer);

  /**
   * Binding annotation kept at runtime, so the injector can tell this view's binding apart from
   * other bindings of the same type.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @BindingAnnotation
  @interface CsrConfigWidget {
  }
}
