/*
 * Declares the contract for a list view of quotas. A caller pushes data into it: the quota list,
 * the resource types, license details and volumes. It then subscribes through observer methods to
 * delete, save or update, edit, group-expansion and go-to-target events raised by the view. Each
 * add method returns a HandlerRegistration that can later remove that observer.
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface QuotaListView extends GenericListView {
  void setData(
      List<Quota> quotaList, Map<String, Integer> indexMap, Set<QuotaResource.Type> resourceTypes);

  /**
   * The volume list is passed alongside the dialog request for use when the edit dialog opens.
   */
  void openEditQuota(QuotaDialogRequest editQuota, List<VolumeDescriptor> volumeList);

  void setLicenseQuota(License licenseModel);

  /**
   * The observer receives a list, so one notification can carry several quotas to delete.
   */
  HandlerRegistration addDeleteQuotaObserver(Observer<List<Quota>> deleteQuotaObserver);

  HandlerRegistration addSaveOrUpdateQuotaObserver(Observer<Quota> saveOrUpdateQuotaObserver);

  HandlerRegistration addEditQuotaObserver(Observer<QuotaDialogRequest> editQuotaObserver);

  HandlerRegistration addExpandGroupObserver(Observer<List<String>> expandGroupObserver);

  HandlerRegistration addGoToTargetObserver(
      Observer<GoToTargetObserver.Target> goToTargetObserver);

  /** Binding annotation for quota list view. */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface QuotaListWidget {}
}
