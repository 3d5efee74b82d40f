/*
 * Renders the log page for one service: a tool row with refresh, back and download buttons, a
 * header with the title, service UUID, a coloured status dot with status text, a status-page link
 * and a log-level selector, and a frame that shows the log as sanitized HTML. User actions are not
 * handled here but republished through the refresh, go-to-list and filter observables, which a
 * presenter subscribes to through the matching add...Observer methods. The presenter is expected
 * to call setWidgetValues with a descriptor before the download button or status link are used,
 * because both build their addresses from the service UUID that call stores. Log text arrives
 * through setLogPageContent, and setFilter moves the selector back to a given option.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.RefreshButton;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.ServletConstants;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import javax.inject.Inject;

public class ServicePageViewImpl extends Composite implements ServicePageView {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final Resourecs RES = GWT.create(Resourecs.class);
  private static final Resourecs.Css CSS = RES.css();

  /**
   * Option values for the log-level selector; the download handler compares the selected value
   * with FILTER_KEY_ERRORS to decide whether to add the /warning path segment, and the change
   * handler passes these same strings on to filter observers.
   */
  private static final String FILTER_KEY_ERRORS = "warning";
  private static final String FILTER_KEY_FULL = "full";

  /**
   * Each observable fans one kind of action out to whoever registered through the matching
   * add...Observer method; the refresh observable is only ever notified with true in this class.
   */
  private final Observable<Boolean> refreshLogObservable = Observable.createObservable();
  private final Observable<Boolean> goToLogListObservable = Observable.createObservable();
  private final Observable<String> filterObservable = Observable.createObservable();

  /**
   * Static, so every instance of this view shares it; setWidgetValues overwrites it and the static
   * generateTargetAddress reads it for both the status link and the download URL.
   */
  private static String endpointServiceUuid;

  private FlowPanel container = new FlowPanel();
  private FlowPanel logPageContainer;

  private RefreshButton refreshButton;
  private Label statusPageTitleLabel;
  private Anchor statusPageAddressLabel;
  private Button backButton;
  private HTML html;
  private Label serviceUuidLabel;
  private ListBoxExtended logLevelListBox;
  private HTML statusCircle;
  private InlineLabel statusText;

  static {
    // Injects the page-specific stylesheet once when the class loads, before any instance adds its
    // class names.
    CSS.ensureInjected();
  }

  /**
   * Builds the widget tree top to bottom as tool row, header, log frame. createOptionButtons runs
   * before createHeaderContainer even though its download handler reads logLevelListBox; that
   * works because the list box is only read when the button is clicked, long after construction.
   */
  @Inject
  public ServicePageViewImpl() {
    container.setStyleName(APPStyle.getCss().container());

    FlowPanel toolParent = new FlowPanel();
    toolParent.setStyleName(APPStyle.getCss().toolsContainerParent());
    container.add(toolParent);

    HorizontalPanel toolsContainer = new HorizontalPanel();
    toolsContainer.setStyleName(APPStyle.getCss().toolsContainer());
    toolParent.add(toolsContainer);

    toolsContainer.add(createOptionButtons());

    logPageContainer = new FlowPanel();
    logPageContainer.addStyleName(CSS.logPageContainer());

    FlowPanel logFrame = new FlowPanel();
    logFrame.addStyleName(CSS.logFrame());
    logPageContainer.add(logFrame);

    // This HTML widget is the only place log text is shown; reset and setLogPageContent each
    // replace its whole content.
    html = new HTML();
    logFrame.add(html);
 
    container.add(createHeaderContainer());
    container.add(logPageContainer);

    // The Composite must be given its root exactly once, so initWidget comes last, after container
    // holds every child.
    initWidget(container);
  }

  @Override
  public HandlerRegistration addRefreshLogObserver(Observer<Boolean> observer) {
    return refreshLogObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addGoToLogListObserver(Observer<Boolean> observer) {
    return goToLogListObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addFilterObserver(Observer<String> observer) {
    return filterObservable.registerObserver(observer);
  }

  @Override
  public void reset() {
    // Placeholder text that stays until the next setLogPageContent call replaces it.
    html.setHTML("Please wait, loading log file...");
  }

  @Override
  public void resetScroll() {
    Window.scrollTo(0, 0);
  }

  @Override
  public void clearAll() {
    container.clear();
  }

  @Override
  public void showLoadingIndicator(boolean isLoading) {
    refreshButton.setLoading(isLoading);
  }

  @Override
  public void refreshLog() {
    // Lets the presenter trigger the same notification the refresh button sends.
    refreshLogObservable.notifyObservers(true);
  }

  @Override
  public void setWidgetValues(ServiceDescriptor serviceDescriptor) {
    if (serviceDescriptor == null) {
      return;
    }

    // Stored before the link href is built below, because generateTargetAddress reads this static
    // field rather than taking the UUID as a parameter.
    endpointServiceUuid = serviceDescriptor.getServiceUuid();

    // Falls back to an em dash when the descriptor has no status server or that server has no IP
    // address, so the title still gets its third argument, e.g. "Logs for the Metadata Service
    // running on node1 (—)".
    final String serverIpAddress = (serviceDescriptor.getStatusServer() == null 
        || serviceDescriptor.getStatusServer().getIpAddress() == null)?
        "—" : serviceDescriptor.getStatusServer().getIpAddress();
    statusPageTitleLabel.setText(MESSAGES.logTitle(getServiceName(serviceDescriptor.getServiceType()),
        serviceDescriptor.getServiceName(), serverIpAddress));

    // An empty query adds nothing, so the link is the bare proxy address: module base URL, then
    // proxy/, then the UUID.
    statusPageAddressLabel.setHref(generateTargetAddress(""));
    serviceUuidLabel.setText(MESSAGES.serviceUuid(serviceDescriptor.getServiceUuid()));

    setService(serviceDescriptor);
  }

  @Override
  public void setLogPageContent(String logData) {
    if (logData == null) {
      html.setHTML(logData);
      return;
    }
    // SimpleHtmlSanitizer keeps only a small set of simple tags and escapes everything else before
    // the text is inserted as HTML.
    html.setHTML(SimpleHtmlSanitizer.sanitizeHtml(logData));
  }

  @Override
  public void setFilter(String filter) {
    logLevelListBox.setSelectedValue(filter);
  }

  /**
   * Colours the status dot yellow when the descriptor reports it can be deleted and green
   * otherwise, then writes the status text chosen from the two booleans.
   */
  private void setService(ServiceDescriptor descriptor) {
    if (descriptor.canBeDeleted()) {
      statusCircle.getElement().getStyle().setColor(APPStyle.getCss().yellow());
    }
    else {
      statusCircle.getElement().getStyle().setColor(APPStyle.getCss().green());
    }
    
    // serviceStatus picks its wording from the pair (available, registered): true/true gives
    // "available", true/false "not registered", false/true "unavailable", and false/false falls to
    // the default message.
    statusText.setText(MESSAGES.serviceStatus(descriptor.isAvailable(), descriptor.isRegistered()));
  }
  
  private Panel createOptionButtons() {
    FlowPanel buttonsContainer = new FlowPanel();
    buttonsContainer.addStyleName(APPStyle.getCss().buttonsContainer());
    
    refreshButton = new RefreshButton();
    refreshButton.getElement().getStyle().setMarginRight(8, Style.Unit.PX);
    refreshButton.addRefreshObserver(new Observer<Boolean>() {
      
      @Override
      public void update(Boolean value) {
        // A refresh click is forwarded to the view's own refresh observers, so presenters
        // subscribe here and never to the button itself.
        refreshLogObservable.notifyObservers(true);
      }
    });
    buttonsContainer.add(refreshButton);

    backButton = new Button(MESSAGES.backButton());
    backButton.addStyleName(CSS.backButton());
    backButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
    backButton.getElement().getStyle().setMarginRight(8, Style.Unit.PX);
    backButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Steps one entry back in browser history, returning to whatever page preceded this one.
        History.back();
      }
    });
    buttonsContainer.add(backButton);

    Button downloadButton = new Button(MESSAGES.downloadButton());
    downloadButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
    downloadButton.addClickHandler(new ClickHandler() {
      
      @Override
      public void onClick(ClickEvent event) {
        // Builds the raw-log path: with the errors filter selected it is /LOG/warning/RAW,
        // otherwise /LOG/RAW, where LOG and RAW are the values of those ServletConstants entries;
        // a DOWNLOAD=LOG query parameter follows, and generateTargetAddress prefixes the proxy
        // address for the stored UUID.
        String filterName = logLevelListBox.getSelectedValueAsString();
        StringBuilder baseQuery = new StringBuilder()
            .append("/" + ServletConstants.QueryValue.LOG.getValue())
            .append(filterName.equals(FILTER_KEY_ERRORS) ? "/warning" : "")
            .append("/"+ServletConstants.QueryValue.RAW.getValue());
        baseQuery.append("?" + ServletConstants.QueryKey.DOWNLOAD.getValue() + "="
            + ServletConstants.QueryValue.LOG.getValue());
        
        // Opens the URL in a new browser window or tab so the current log page stays loaded.
        Window.open(generateTargetAddress(baseQuery.toString()), "_blank", "");
      }
    });
    buttonsContainer.add(downloadButton);

    return buttonsContainer;
  }

  private Panel createHeaderContainer() {
    FlowPanel headerContainer = new FlowPanel();
    headerContainer.setStylePrimaryName(APPStyle.getCss().headerContainer());
    headerContainer.addStyleName(CSS.logPageHeader());

    statusPageTitleLabel = new Label();
    statusPageTitleLabel.setStyleName(CSS.statusPageTitleLabel());
    statusPageTitleLabel.addStyleName(APPStyle.getCss().label14_21_M());
    headerContainer.add(statusPageTitleLabel);

    EntryRow.Builder builder = new EntryRow.Builder();

    serviceUuidLabel = new Label();
    EntryRow.decorateAsListEntryLabel(serviceUuidLabel);
    serviceUuidLabel.addStyleName(APPStyle.getCss().labelAsIcon());
    builder.addWidget(serviceUuidLabel, 330, 16, 0);
    
    FlexTableExtended statusPanel = new FlexTableExtended(0);
    // A solid, extra-small circle icon; only its CSS colour changes later, in setService.
    statusCircle = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.CIRCLE)
        .style(FontAwesome5.Style.SOLID)
        .size(FontAwesome5.Size.FA_XS)
        .build().toSafeHtml());
    statusCircle.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    statusPanel.setWidget(0, 0, statusCircle);
    statusText = new InlineLabel();
    EntryRow.decorateAsListEntryLabel(statusText);
    statusPanel.setWidget(0, 1, statusText);
    builder.addWidget(statusPanel, 100, 16, 0);

    // Starts with an empty href and a new-window target; setWidgetValues fills in the proxy
    // address once a descriptor arrives.
    statusPageAddressLabel = new Anchor(MESSAGES.statusPage(), false, "", "_blank");
    EntryRow.decorateAsListEntryLabel(statusPageAddressLabel);
    statusPageAddressLabel.addStyleName(APPStyle.getCss().clickableLabel());
    builder.addWidget(statusPageAddressLabel, 100, 8, 8);

    logLevelListBox = new ListBoxExtended();
    logLevelListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    logLevelListBox.addItem(MESSAGES.filterByErrors(),FILTER_KEY_ERRORS);
    logLevelListBox.addItem(MESSAGES.fullLog(), FILTER_KEY_FULL);
    logLevelListBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        // Sends the option's value, not its display text, so observers receive "warning" or "full"
        // on every change.
        filterObservable.notifyObservers(logLevelListBox.getValue(
            logLevelListBox.getSelectedIndex()));
      }
    });

    builder.addWidget(logLevelListBox, 280, 8, 0);

    headerContainer.add(builder.build());

    return headerContainer;
  }

  /**
   * Maps each listed service type to its localized label; any other type throws
   * IllegalStateException, and a null type fails at the switch with a NullPointerException.
   */
  private static String getServiceName(ServiceDescriptor.ServiceType serviceType) {
    switch (serviceType) {
      case DIRECTORY_SERVICE:
        return MESSAGES.directoryService();
      case METADATA_SERVICE:
        return MESSAGES.metadataService();
      case STORAGE_SERVICE:
        return MESSAGES.storageService();
      case S3_PROXY:
        return MESSAGES.s3ProxyService();
      case API_PROXY:
        return MESSAGES.apiProxyService();
      case CLIENT:
        return MESSAGES.clientService();
      case NFS_PROXY:
          return MESSAGES.nfsProxyService();
      case WEBCONSOLE:
          return MESSAGES.webconsoleService();
      default:
        throw new IllegalStateException("Unknown service type");
    }
  }

  /**
   * Concatenates module base URL, "proxy/", the stored UUID and the query; a null or empty query
   * adds nothing, so the result then ends at the UUID.
   */
  private final static String generateTargetAddress(String query) {
    return com.google.gwt.core.client.GWT.getModuleBaseURL()+"proxy/"+
        endpointServiceUuid+
        (query == null || query.isEmpty() ? "" : query);
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("download log")
    @Description("Label for butoon to download log")
    String downloadButton();

    @DefaultMessage("Service status page")
    @Description("Link text for a link to the service status page.")
    String statusPage();

    /**
     * Placeholders in order: service type label, service name, and IP address or the em dash
     * fallback.
     */
    @DefaultMessage("Logs for the {0} running on {1} ({2})")
    @Description("Title for the log page")
    String logTitle(String serviceType, String serviceName, String ipAddress);
    
    @DefaultMessage("unavailable and not registered")
    @AlternateMessage({"true|true", "available", "true|false", "not registered", 
      "false|true", "unavailable"})
    String serviceStatus(@Select boolean available, @Select boolean registered);
    
    @DefaultMessage("« back")
    @Description("label for back button")
    String backButton();

    @DefaultMessage("Service UUID: {0}")
    @Description("label for back button")
    String serviceUuid(String text);
    
    @DefaultMessage("Registry Service")
    @Description("label for service")
    String directoryService();
    
    @DefaultMessage("Metadata Service")
    @Description("label for service")
    String metadataService();
    
    @DefaultMessage("Data Service")
    @Description("label for service")
    String storageService();
    
    @DefaultMessage("S3 Gateway Service")
    @Description("label for service")
    String s3ProxyService();

    @DefaultMessage("API Service")
    @Description("label for service")
    String apiProxyService();
    
    @DefaultMessage("Client Service")
    @Description("label for service")
    String clientService();
    
    @DefaultMessage("NFS Gateway Service")
    @Description("label for service")
    String nfsProxyService(); 
    
    @DefaultMessage("Webconsole Service")
    @Description("label for service")
    String webconsoleService();

    @DefaultMessage("show error/warning messages")
    @Description("Item label")
    String filterByErrors();

    @DefaultMessage("show full log")
    @Description("Item label")
    String fullLog();
  }

  
  /**
   * Client bundle for the page-specific stylesheet; its class names are added alongside the shared
   * APPStyle classes.
   */
  public interface Resourecs extends ClientBundle {
    public static interface Css extends CssResource {
      String logPageHeader();

      String backButton();

      String statusPageTitleLabel();

      String logPageContainer();

      String logFrame();
    }

    @Source("css/" + "ServicePageViewImpl" + ".css")
    Css css();
  }
}
