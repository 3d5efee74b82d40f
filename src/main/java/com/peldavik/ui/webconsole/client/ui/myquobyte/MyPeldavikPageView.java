/*
 * Contract between a presenter and the widget of a user's own page. The presenter pushes the
 * user's settings, access keys, quotas, accounting usage and query progress into the view through
 * setters. The view reports user actions back through observers. Each add method returns a
 * HandlerRegistration, which removes that observer later.
 */
package com.peldavik.ui.webconsole.client.ui.myquobyte;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.QueryDialog;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.SortingRequest;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryInfo;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeFilesRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.Quota;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

import javax.annotation.Nullable;

public interface MyPeldavikPageView {

  public void reset();

  public void resetScroll();

  public void resetSelection();

  public void clearAll();

  public void setUser(
      UserConfiguration userConfig, S3ProxyConfig s3ProxyConfig, List<UserDirectoryInfo> dirInfo);

  public void setAccessKeyCreated(final AccessKeyCredentials keyCredentials);

  /**
   * Each data list comes with the sort criteria the view should reflect in its headers.
   */
  public void setQuotUsage(List<Quota> quota, final SortingCriteria sortBy);

  public void setAccounting(List<EntityUsage> entityUsage, final SortingCriteria sortBy);

  /**
   * Query type and progress are marked nullable, so a caller may pass only the query id. The id
   * itself carries no such allowance.
   */
  public void setQueryProgress(
      @Nullable final QueryDialog.QueryType queryType,
      final String queryId,
      @Nullable final GetQueryProgress progress);

  /**
   * Observers get a Boolean flag that asks the presenter to hold or resume refreshing the lists.
   */
  public HandlerRegistration addHoldRefreshListObserver(Observer<Boolean> observer);

  public HandlerRegistration addRequestAccessKeyActionObserver(
      Observer<AccessKeyActionRequest> observer);

  public HandlerRegistration addAnalyzeFileRequest(Observer<AnalyzeFilesRequest> observer);

  /**
   * This observer and the cancel observer both receive the query id as a plain string.
   */
  public HandlerRegistration addRequestQueryProgress(Observer<String> observer);

  public HandlerRegistration addCancelQuery(Observer<String> observer);

  public HandlerRegistration addSortByObserver(Observer<SortingRequest> observer);

  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);

  /**
   * Guice binding annotation for injecting the page widget. Runtime retention lets Guice read it
   * by reflection.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface MyPeldavikPageWidget {}
}
