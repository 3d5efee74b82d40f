/*
 * Declares what a certificate configuration view must provide. Setters push certificate records,
 * record details for the selected groups, and signing requests into the view. Observer
 * registrations let the view report user actions: expanding, deleting and creating certificates,
 * updating a subject, requesting signing requests, going to a target, and collapsing all. Each
 * registration returns a HandlerRegistration that can later remove the observer.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.certificates.AddCertificateRequest;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;

public interface CertificateConfigView extends GenericListView {

  /**
   * This Guice binding annotation marks the injected widget, and runtime retention lets Guice read
   * it by reflection.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface CertificateConfigWidget {
  }

  public void setData(List<CertificateRecord> records);

  public void setDetails(List<CertificateRecord> records,
                         Set<String> selectedGroups);

  public void setCsrData(List<CertificateSigningRequest> records);

  public HandlerRegistration addExpandCertificateObserver(Observer<String> obs);

  public HandlerRegistration addDeleteCertificateObserver(Observer<List<String>> obs);

  public HandlerRegistration addCreateCertificateObserver(Observer<AddCertificateRequest> obs);

  public HandlerRegistration addUpdateSubjectObserver(Observer<SetCertificateSubjectRequest> obs);

  public HandlerRegistration addRequestCsrsObserver(Observer<Void> obs);

  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> obs);

  public HandlerRegistration addCollapseAllObserver(Observer<List<String>> obs);
}
