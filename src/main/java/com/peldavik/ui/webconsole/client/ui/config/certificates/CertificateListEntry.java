/*
 * Displays one certificate record as a GWT list row: a collapsed line with fingerprint, last-seen
 * host, last-seen time and a restriction summary, plus a details panel that lists each permission
 * subject and the host restrictions. The overridden create* methods build the widgets, and setData
 * and setDetails write into those widgets, so they can only run once the factories have. setData
 * fills the row from a record, and setDetails fills the details panel only while the entry is
 * expanded. Clicks on the options box, the row panel, the context menu and clickable volume or
 * tenant names go out through five observables that callers join through the add* methods. The
 * user's level of access to certificate configuration decides whether expand, selection and the
 * action menu are wired up.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CertificateActionEnabler;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CertificateActionProcessor;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CertificateActionsKey;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSubject;
import com.peldavik.ui.webconsole.shared.certificates.DelegationSubject;

import java.util.List;

/**
 * List entry showing a single certificate.
 */
public class CertificateListEntry extends ListEntryContainer {
  /**
   * Text for the row and details comes from the inner message interface; several of its messages
   * contain &nbsp and are appended as HTML text entries next to user data that is escaped first.
   */
  private static final WidgetMesssages MESSAGES = GWT.create(WidgetMesssages.class);
  
  /**
   * Widget resources
   */
  private static final Resources RES = GWT.create(Resources.class);
  /**
   * Fetched once for the class; the static block below injects it before any instance uses the
   * class names.
   */
  private static final Resources.Css CSS = RES.css();
    
  /**
   * Expand fires with null after the state is toggled, selection carries the record's fingerprint
   * with the new state, menu action carries the chosen key, menu open carries true on open and
   * false on close, and go-to carries a volume or tenant id from a clickable name.
   */
  private final Observable<Void> expandObservable = Observable.createObservable();
  private final Observable<IdAndBoolean> certificateSelectedObservable = Observable.createObservable();
  private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
  private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
  private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
  
  /**
   * Used only by toMessageBuilder to turn volume and tenant ids into display names.
   */
  private VolumeResolver volumeResolver;
  private TenantResolver tenantResolver;
  
  /**
   * Row labels, assigned in createEntryRow; setData writes to them, so it needs that factory to
   * have run.
   */
  private Label fingerprintLabel;
  private Label lastSeenFromHost;
  private Label lastSeenSince;
  private OptionsBox certOptionsBox;
  
  /**
   * Details widgets, assigned in createDetailsWidget and filled by setDetails.
   */
  private Label fingerprintCellValueLabel;

  /**
   * Last record passed to setData; the selection observer and the context menu read its
   * fingerprint from here, so both depend on setData having run.
   */
  private CertificateRecord cert;
  private VerticalPanel restrictionsPanel;
  
  /**
   * Restriction summary in the row, rebuilt from scratch on every setData.
   */
  private CompositeSpan restrictionsInfoPanel; 
  
  /**
   * Css resource style is needed in a static context. So we define it here, initialize and inject it statically!
   */
  static {
    CSS.ensureInjected();
  }
  
  public interface Resources extends ClientBundle {
    /**
     * @return The resource.
     */
    @Source("css/CertificateListEntry.css")
    Css css();
    
    /**
     * The css style definition interface.
     */
    public interface Css extends CssResource {
      String restrictionsPanel();
      String internalContainerTitle();
      String internalContainer();
    }
  }
  
  /**
   * The resolvers are kept for name lookups when restriction messages are built.
   */
  public CertificateListEntry(UserPrivileges userPrivileges, VolumeResolver volumeResolver, TenantResolver tenantResolver) {
    super(userPrivileges);
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
  }
  
  public HandlerRegistration addExpandObserver(Observer<Void> observer) {
    return  expandObservable.registerObserver(observer);
  }
  
  public HandlerRegistration addCertificateSelected(Observer<IdAndBoolean> observer) {
    return certificateSelectedObservable.registerObserver(observer);
  }
  
  public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
    return menuActionObservable.registerObserver(observer);
  }
  
  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
    return menuOpenObservable.registerObserver(observer);
  }
  
  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  /**
   * certOptionsBox is assigned in createOptionsBox, so this override relies on that factory having
   * run first.
   */
  @Override
  public void setExpanded(boolean expand) {
    super.setExpanded(expand);
    // keep state in options box button in sync
    certOptionsBox.setExpandButtonValue(expand);
  }
  
  @Override
  public void setSelected(boolean select) {
    super.setSelected(select);
    // keep state in options box selection box in synch
    certOptionsBox.setSelectionBoxValue(CheckboxState.parse(select));
  }
  
  /**
   * The timestamp arrives in seconds and is scaled to milliseconds, e.g. 90 becomes 90000; a value
   * of 0 stays 0 and shows the not-seen text.
   */
  public void setData(CertificateRecord cert) {
    this.cert = cert;
    fingerprintLabel.setText(Tools.handleEmptyString(cert.getFingerprint()));
    lastSeenFromHost.setText(Tools.getNonEmptyStringOrPlaceholder(cert.getLastSeenFromHost()));
    lastSeenSince.setText(evaluateServiceLastSeenTime(cert.getLastSeenTimestampSeconds() * 1000L));
    
    // Cleared first so a summary from a previously shown record never lingers.
    restrictionsInfoPanel.set(null);
    // A null subject, a null subject list and an empty subject list all count as unrestricted and
    // produce the warning with its icon.
    if (cert.getSubject() == null || 
        cert.getSubject().getRestrictToSubjects() == null ||
        cert.getSubject().getRestrictToSubjects().isEmpty()) {
   
      // no restriction -> warning
      restrictionsInfoPanel.set(new CompositeSpan.Builder()
          .appendTextEntry(MESSAGES.noRestrictionWarning(SharedIcons.WARNING_SQUARE_ICON.asString())));

    } else {
      // a restriction is set on who can use this certificate
      CompositeSpan.Builder builder = new CompositeSpan.Builder();  
      // With two or more subjects only a generic line is shown; with exactly one, the builder is
      // replaced by that subject's full message, which may be empty if the subject names no
      // volume, tenant, user or groups.
      if (cert.getSubject().getRestrictToSubjects().size() > 1) {
        builder.appendTextEntry(MESSAGES.multipleSubjects());
      } else {
        builder = toMessageBuilder(cert.getSubject().getRestrictToSubjects().get(0));
      }
      
      if (cert.getSubject().getRestrictToHosts() != null && !cert.getSubject().getRestrictToHosts().isEmpty()) {
        // Host names are joined first and escaped afterwards, because the message becomes HTML.
        // hasEntries picks the wording: with one volume subject the text continues as "...;
        // restricted to hosts: a, b", while after an empty builder it reads "Restricted to hosts:
        // a, b".
        final String restrictions = SafeHtmlUtils.htmlEscape(Joiner.on(", ").join(cert.getSubject().getRestrictToHosts()));
        boolean hasEntries = !builder.isEmpty();
        builder.appendTextEntry(MESSAGES.restrictedToHosts(restrictions, hasEntries));
      }
      
      restrictionsInfoPanel.set(builder);
    }
    
    // Re-applies the privilege-based enabling and the current selection and expand state to the
    // options box each time data is set.
    if (certOptionsBox != null) {
      certOptionsBox.enableSelectionBox(hasSelectionAccess());
      certOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
      certOptionsBox.enableExpandButton(hasExpandAccess());
      certOptionsBox.setExpandButtonValue(isExpanded);
    }
    
    // The reveal style is removed at once so a class left from earlier, longer text does not stay
    // while the new text is rendered.
    fingerprintLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
    lastSeenFromHost.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);

    // deferred, so the ellipsis check runs on the rendered labels
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        // Each label gets the reveal style only if its rendered text is actually cut off by an
        // ellipsis.
        fingerprintLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), Tools.isEllipsisActive(fingerprintLabel
            .getElement()));
        lastSeenFromHost.setStyleName(APPStyle.getCss().rowElementLabelReveal(), Tools.isEllipsisActive(lastSeenFromHost
            .getElement()));
      }
    });
  }
  
  /**
   * Uses the record passed in, not the stored field, so the caller decides which data the details
   * show.
   */
  public void setDetails(CertificateRecord cert) {
    if (!isExpanded) {
      // if not expanded to show details of this, then ignore
      return;
    }
    
    fingerprintCellValueLabel.setText(Tools.getNonEmptyStringOrPlaceholder(cert.getFingerprint()));
    
    // Hidden and emptied before rebuilding, so a record without a subject leaves the panel hidden
    // and empty.
    restrictionsPanel.setVisible(false);
    restrictionsPanel.clear();
    final CertificateSubject subject = cert.getSubject();
    if (subject != null) {
      
      // The permissions section appears only when at least one subject exists.
      if (subject.getRestrictToSubjects() != null && !subject.getRestrictToSubjects().isEmpty()) {
        final Label titleLabel = new Label(MESSAGES.permissions());
        titleLabel.addStyleName(CSS.internalContainerTitle());
        titleLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
        restrictionsPanel.add(titleLabel);
  
        // Each subject gets its own span, with the same wording and clickable names as the
        // single-subject row summary.
        for(DelegationSubject delegationSub : subject.getRestrictToSubjects()) {
          final CompositeSpan compositeSpan = new CompositeSpan(toMessageBuilder(delegationSub));
          compositeSpan.addStyleName(CSS.internalContainer());
          compositeSpan.addStyleName(APPStyle.getCss().label12_16_M());
          restrictionsPanel.add(compositeSpan);
        }
      }
  
      // The host section is independent of the subject list, so hosts can be shown without any
      // permissions section.
      if (subject.getRestrictToHosts() != null && !subject.getRestrictToHosts().isEmpty()) {
        final Label hostRestrictionTitleLabel = new Label(MESSAGES.hostRestrictions());
        hostRestrictionTitleLabel.addStyleName(CSS.internalContainerTitle());
        hostRestrictionTitleLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
        restrictionsPanel.add(hostRestrictionTitleLabel);
  
        final FlowPanel flowPanel = new FlowPanel();
        flowPanel.addStyleName(CSS.internalContainer());
        restrictionsPanel.add(flowPanel);
        
        // Label text is set as plain text here, unlike the HTML text entries of the row summary,
        // which is why these host names are not escaped.
        final Label restrictsToHostsContainer = new Label(Joiner.on(", ").join(subject.getRestrictToHosts()));
        restrictsToHostsContainer.addStyleName(APPStyle.getCss().label12_16_M());
        flowPanel.add(restrictsToHostsContainer);
      }
    
      // Shown whenever a subject exists, even if both of its lists are empty and the panel has no
      // children.
      restrictionsPanel.setVisible(true);
    }
    
  }
  
  /**
   * A time of 0 means the certificate was never seen; any other value is handed to the
   * elapsed-time formatter.
   */
  private static String evaluateServiceLastSeenTime(long lastSeenTime) {
    if ( lastSeenTime != 0) {
      return Tools.evaluateTimestampForTimeGone(lastSeenTime);
    }
    return "not seen yet";
    
  }
  
  /* --------------------------------------------------------------
   * Widget factory methods.
   * --------------------------------------------------------------
   */
  
  @Override
  protected Widget createOptionsBox() {
    // The box is created even without any privilege; each observer and the menu below are attached
    // only when the matching access check passes.
    this.certOptionsBox = new OptionsBox();
    this.certOptionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());
    
    if (hasExpandAccess()) {
      this.certOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean newState) {
          // The new state from the button is ignored and the entry's own flag is flipped instead,
          // so expansion always alternates from the current isExpanded.
          setExpanded(!isExpanded);
          expandObservable.notifyObservers(null);
        }
      });
    }
    
    if (hasSelectionAccess()) {
      this.certOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean isSelected) {  
          setSelected(isSelected);
          // Sends the fingerprint of the record last given to setData together with the new
          // checkbox state.
          certificateSelectedObservable.notifyObservers(new IdAndBoolean(cert.getFingerprint(), isSelected));
        }
      });
    }
    
    // The menu's value, open and close events are only forwarded; acting on the chosen key is left
    // to the menu action observers.
    if (hasMenuAccess()) {
      BurgerContextMenu burgerContextMenu = createContextMenu();
      burgerContextMenu.addStyleName(APPStyle.getCss().rowContextMenu());
      
      burgerContextMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
        @Override
        public void onValueChange(ValueChangeEvent<MenuKey> event) {
          menuActionObservable.notifyObservers(event.getValue());
        }
      });
      
      burgerContextMenu.addOpenHandler(new OpenHandler<Menu>() {
        @Override
        public void onOpen(OpenEvent<Menu> event) {
          menuOpenObservable.notifyObservers(true);
        }
      });
      
      burgerContextMenu.addCloseHandler(new CloseHandler<Menu>() {
        @Override
        public void onClose(CloseEvent<Menu> event) {
          menuOpenObservable.notifyObservers(false);
        }
      });
      
      this.certOptionsBox.setActionWidget(burgerContextMenu);
    }
    
    return this.certOptionsBox;
  }

  @Override
  protected Widget createEntryRow() {
    EntryRow.Builder builder = new EntryRow.Builder();
    
    // A click anywhere on the row panel is turned into a click on the expand button, so it takes
    // the same path as pressing that button.
    addPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void data) {
        
        certOptionsBox.fireClickExpandButton();
      }
    });
    
    // Each row column is a label created here and added to the row builder with fixed numeric
    // layout arguments.
    this.fingerprintLabel = new Label();
    builder.addLabel(fingerprintLabel, 222, 0, 0x10);
    
    this.lastSeenFromHost = new Label();
    builder.addLabel(lastSeenFromHost, 154, 0x10, 0x10);
    
    this.lastSeenSince = new Label();
    builder.addLabel(lastSeenSince, 152, 0x10, 0x10);
    
    // The summary span is styled like the other row labels so it lines up in the row.
    this.restrictionsInfoPanel = new CompositeSpan();
    EntryRow.decorateAsListEntryLabel(restrictionsInfoPanel);
    builder.addWidget(restrictionsInfoPanel, null, 0x10, 0);
    
    return builder.build();
  }
  
  @Override
  protected Widget createDetailsWidget() {
    // The details hold a fingerprint cell and the restrictions panel, both empty until setDetails
    // fills them.
    DetailsContainer detailsContainer = new DetailsContainer();
    
    fingerprintCellValueLabel = new Label();
    
    detailsContainer.add(new DetailsCell(DetailsCell.CellStyle.PLAIN, 
                                         MESSAGES.fingerprintCellTitle(), 
                                         fingerprintCellValueLabel, 
                                         600));
    restrictionsPanel = new VerticalPanel();
    // Starts hidden; only setDetails makes it visible once a subject exists.
    restrictionsPanel.setVisible(false);
    restrictionsPanel.addStyleName(CSS.restrictionsPanel());
    detailsContainer.add(restrictionsPanel);
    
    return detailsContainer;
  }
  
  /**
   * Builds HTML wording for one subject in the order qualifier, target, user, groups. The
   * qualifier combines flags: read-only alone gives "Read-only", forbid-root alone gives
   * "Non-privileged", both give "Read-only non-privileged".
   */
  private CompositeSpan.Builder toMessageBuilder(final DelegationSubject subject) {
    CompositeSpan.Builder builder = new CompositeSpan.Builder();
    
    String qualifierAttributes = "";
    if (subject.isReadOnly()) {
      qualifierAttributes = "Read-only";
    }
    if (subject.isForbidRoot()) {
      qualifierAttributes += qualifierAttributes.isEmpty() ? "Non-privileged" : " non-privileged";
    }

    // A volume wins over a tenant; when neither is set, no target text or clickable name is added.
    if (!Strings.isNullOrEmpty(subject.getVolume())) {
      // only restricted to a access to a volume
      
      if (!Strings.isNullOrEmpty(qualifierAttributes)) {
        // With a qualifier this reads e.g. "Read-only access to volume&nbsp" followed by the
        // clickable volume name.
        builder.appendTextEntry(MESSAGES.accessTo(qualifierAttributes, true));
      } else {
        // The entry text is HTML, so &nbsp keeps a space before the clickable name.
        builder.appendTextEntry("Volume&nbsp");
      }
     
      // The display name comes from the resolvers, while the click handler below sends the raw
      // volume id as the target.
      final String labelValue = VolumeUtils.getFullyQualifiedVolumeName(subject.getVolume(), tenantResolver, volumeResolver);
      final String labelHtml = Tools.toClickableLabelHtml(labelValue);
      builder.appendClickableTextEntry(labelHtml, new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // Stops the browser's default action for the click so only the observers react.
          event.preventDefault();
          goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(GoToTargetObserver.TargetType.VOLUME,
              subject.getVolume()));
        }
      });
      
    } else if (!Strings.isNullOrEmpty(subject.getTenant())) {
      // only restricted to a access for a tenant
      
      if (!Strings.isNullOrEmpty(qualifierAttributes)) {
        builder.appendTextEntry(MESSAGES.accessTo(qualifierAttributes, false));
      } else {
        // Without qualifiers the tenant case starts with a bare "Tenant&nbsp" before the clickable
        // tenant name.
        builder.appendTextEntry("Tenant&nbsp");
      }
      
      // Falls back to the tenant id when no name can be resolved, as the helper's name says.
      final String labelValue = VolumeUtils.determineTenantNameOrReturnId(subject.getTenant(), tenantResolver);
      final String labelHtml = Tools.toClickableLabelHtml(labelValue);
      builder.appendClickableTextEntry(labelHtml, new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          event.preventDefault();
          // As with volumes, the target carries the raw tenant id, not the display name.
          goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(GoToTargetObserver.TargetType.TENANT,
              subject.getTenant()));
        }
      });
    }

    // The user name is escaped because it is inserted into HTML message text.
    if (!Strings.isNullOrEmpty(subject.getUser())) {
      // additionally a user can be set
      builder.appendTextEntry(MESSAGES.forUser(SafeHtmlUtils.htmlEscape(subject.getUser())));
    }
    // The group wording depends on count and on the user: one group gives group "g1", several give
    // groups [g1, g2]; the join word is "for" without a user and "and" after one, e.g. &nbspfor
    // user "u1"&nbspand groups [g1, g2].
    if (subject.getGroups() != null && !subject.getGroups().isEmpty()) {
      final String groupsString = SafeHtmlUtils.htmlEscape(Joiner.on(", ").join(subject.getGroups()));
      final String groupsLabel = MESSAGES.groups(groupsString, subject.getGroups().size() == 1);
      
      String andForWording = Strings.isNullOrEmpty(subject.getUser()) ? "&nbspfor " : "&nbspand "; 
      builder.appendTextEntry(andForWording + groupsLabel);
    }
    
    return builder;
  }
  
  /**
   * Menu entries are built in generateMenuEntries from the current cert field.
   */
  private BurgerContextMenu createContextMenu() {
    return new BurgerContextMenu(false) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        // Both entries are enabled only when the enabler reports a single selection.
        final CertificateActionEnabler actionEnabler = CertificateActionEnabler.getEnabler(cert.getFingerprint(), cert);
        List<MenuEntry> entries = Lists.newArrayList();
        entries.add(new MenuEntry(CertificateActionsKey.OperationTypeCertificate.EDIT_CERTIFICATE_RESTRICTION,
                                  CertificateActionProcessor.MESSAGES.setupCertificateRestrictions() 
                                  + SharedMessages.MESSAGES.elipsis(),
                                  actionEnabler.hasSingleSelection()));
        entries.add(new MenuEntry(CertificateActionsKey.OperationTypeCertificate.DELETE,
                                  CertificateActionProcessor.MESSAGES.deleteCertificate() 
                                  + SharedMessages.MESSAGES.elipsis(),
                                  actionEnabler.hasSingleSelection()));
        return entries;
      }
    };
  }
  
  /* --------------------------------------------------------------
   * Access helper methods.
   * --------------------------------------------------------------
   */
  
  private boolean hasExpandAccess() {
    // Expanding is allowed for full or read-only access, while selection and the action menu below
    // need full access.
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CERTIFICATE_CONFIG, 
                                             UserPrivileges.AccessType.FULL, 
                                             UserPrivileges.AccessType.READONLY);
  }
  
  private boolean hasSelectionAccess() {
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CERTIFICATE_CONFIG, UserPrivileges.AccessType.FULL);
  }
  
  private boolean hasMenuAccess() {
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CERTIFICATE_CONFIG, UserPrivileges.AccessType.FULL);
  }

  /**
   * I18N widget messages.
   */
  public interface WidgetMesssages extends Messages {
    
    @DefaultMessage("Last seen")
    @Description("Label for cell title.")
    String lastSeenCellTitle();
    
    @DefaultMessage("Fingerprint")
    @Description("Label cell title.")
    String fingerprintCellTitle();
    
    @DefaultMessage("Permissions")
    @Description("Label cell title.")
    String permissions();
    
    @DefaultMessage("Host restrictions")
    @Description("Label cell title.")
    String hostRestrictions();
       
    /**
     * The icon markup is passed in as HTML and placed before the warning text.
     */
    @DefaultMessage("{0}&nbsp This certificate has currently no permissions for any tenant or specific volume")
    @Description("Html text")
    String noRestrictionWarning(String warningIcon);
    
    @DefaultMessage("Access to specific volumes/tenants")
    @Description("Message text")
    String multipleSubjects();
    
    /**
     * With single true a lone group is quoted; otherwise all names are bracketed.
     */
    @DefaultMessage("groups [{0}]")
    @AlternateMessage({"true", "group \"{0}\""})
    public String groups(String groupsNames, @Select boolean single);

    
    @DefaultMessage("&nbspfor user \"{0}\"")
    @Description("Message text")
    String forUser(String user);
    
    /**
     * The boolean chooses between volume and tenant wording; toMessageBuilder passes true in the
     * volume branch only.
     */
    @DefaultMessage("{0} access to tenant&nbsp")
    @AlternateMessage({"true", "{0} access to volume&nbsp"})
    public String accessTo(String qualifier, @Select boolean hasVolume);
    
    /**
     * With concatPrevious true the text continues an existing entry after a semicolon; otherwise
     * it starts a sentence.
     */
    @DefaultMessage("Restricted to hosts: {0}")
    @AlternateMessage({"true", "; restricted to hosts: {0}"})
    public String restrictedToHosts(String ellipsisHostsList, @Select boolean concatPrevious);
 
  }
 
}
