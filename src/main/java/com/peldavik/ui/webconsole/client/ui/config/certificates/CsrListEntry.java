/*
 * Displays one certificate signing request as a list row with an optional details panel holding
 * its description. setData fills the row labels from the request, and setDetails fills the
 * description only while the row is expanded. Clicks on the options box, the row and the context
 * menu change local expand or selection state and are then re-published through four observables.
 * A parent container registers on these to learn of expand toggles, selection changes by request
 * id, chosen menu keys and menu open or close. The user's level of access to the certificate
 * configuration feature decides which of these controls are enabled or wired at all.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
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
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CsrActionEnabler;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CsrActionKeys;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CsrActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;

import java.util.List;

public class CsrListEntry extends ListEntryContainer {

  private static final WidgetMesssages MESSAGES = GWT.create(WidgetMesssages.class);

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  /**
   * Each observable holds its own observer list. expandObservable only signals that a toggle
   * happened and carries no value, so listeners must read the state elsewhere.
   */
  private final Observable<Void> expandObservable;
  private final Observable<IdAndBoolean> csrSelectedObservable;
  private final Observable<MenuKey> menuActionObservable;
  private final Observable<Boolean> menuOpenObservable;

  private Label idLabel;
  private OptionsBox csrOptionsBox;

  private Label csrDescriptionCellValueLabel;
  private Label subjectLabel;
  private Label stateLabel;
  private Label certFingerprintLabel;
  /**
   * The request last passed to setData. The selection observer and the context menu read it when
   * they fire, so setData must run before the user can use either.
   */
  private CertificateSigningRequest csr;

  public interface WidgetMesssages extends Messages {

    @Description("Label cell title.")
    @DefaultMessage("CSR Description")
    String csrDescriptionCellTitle();
  }

  public interface Resources extends ClientBundle {
    @Source("css/CsrListEntry.css")
    Css css();

    interface Css extends CssResource {
      String csrDetails();
    }
  }

  public CsrListEntry(UserPrivileges userPrivileges, VolumeResolver volumeResolver,
      TenantResolver tenantResolver) {
    super(userPrivileges);
    this.expandObservable = Observable.createObservable();
    this.csrSelectedObservable = Observable.createObservable();
    this.menuActionObservable = Observable.createObservable();
    this.menuOpenObservable = Observable.createObservable();
  }

  public HandlerRegistration addExpandObserver(Observer<Void> observer) {
    return this.expandObservable.registerObserver(observer);
  }

  public HandlerRegistration addCsrSelected(Observer<IdAndBoolean> observer) {
    return this.csrSelectedObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
    return this.menuActionObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
    return this.menuOpenObservable.registerObserver(observer);
  }

  /**
   * Keeps the options box's expand button in step with the inherited expanded state. csrOptionsBox
   * is used without a null check here, so this relies on createOptionsBox having already run.
   */
  @Override
  public void setExpanded(boolean isExpanded) {
    super.setExpanded(isExpanded);
    this.csrOptionsBox.setExpandButtonValue(isExpanded);
  }

  /**
   * Mirrors the selection into the options box checkbox through CheckboxState.parse. Like
   * setExpanded, this assumes the options box already exists.
   */
  @Override
  public void setSelected(boolean isSelected) {
    super.setSelected(isSelected);
    this.csrOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
  }

  /**
   * Refreshes the row from the request. Empty or null subject and fingerprint show an em dash, so
   * a request with no certificate yet still shows a placeholder. The state label shows the raw
   * enum name.
   */
  public void setData(CertificateSigningRequest csr) {
    this.csr = csr;
    this.idLabel.setText(String.valueOf(csr.getCsrId()));
    this.subjectLabel.setText((Strings.isNullOrEmpty(csr.getSubject())) ? "\u2014"
        : csr.getSubject());
    this.stateLabel.setText(csr.getState().name());
    // The fingerprint is also set as the tooltip, so the full value can still be read when the
    // cell truncates it.
    this.certFingerprintLabel.setText(Strings.isNullOrEmpty(csr.getCertificateFingerprint()) ? "\u2014" : csr.getCertificateFingerprint());
    this.certFingerprintLabel.setTitle(Strings.isNullOrEmpty(csr.getCertificateFingerprint())?"\u2014":csr.getCertificateFingerprint());

    // Re-applies the stored selection and expand state to the options box. The enable flags are
    // re-read from the privileges on each call.
    if (this.csrOptionsBox != null) {
      this.csrOptionsBox.enableSelectionBox(hasSelectionAccess());
      this.csrOptionsBox.setSelectionBoxValue(CheckboxState.parse(this.isSelected));
      this.csrOptionsBox.enableExpandButton(hasExpandAccess());
      this.csrOptionsBox.setExpandButtonValue(this.isExpanded);
    }

    // Removes the reveal style first so that the check below starts from a plain label and does
    // not depend on an earlier, possibly longer, text.
    this.subjectLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
    this.certFingerprintLabel.setStyleName(
        APPStyle.getCss().rowElementLabelReveal(), false);
    // Deferred so that the ellipsis check runs after the browser has laid out the new text. The
    // reveal style is added back only where Tools.isEllipsisActive returns true for the label's
    // element.
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        CsrListEntry.this.subjectLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(),
            Tools.isEllipsisActive(CsrListEntry.this.subjectLabel.getElement()));
        CsrListEntry.this.certFingerprintLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(),
            Tools.isEllipsisActive(CsrListEntry.this.certFingerprintLabel.getElement()));
      }
    });
  }

  /**
   * Does nothing while the row is collapsed. CsrListGroupEntry calls this with null right after
   * collapsing a row, and it relies on this check to avoid reading from a null request.
   */
  public void setDetails(CertificateSigningRequest csr) {
    if (this.isExpanded) {
      this.csrDescriptionCellValueLabel.setText(
          (Strings.isNullOrEmpty(csr.getCsrDescription())) ? "\u2014"
              : csr.getCsrDescription());
    }
  }

  /**
   * Builds the controls column. Each handler is attached only if the user has the matching access,
   * so a user with read-only access can expand rows but gets no checkbox handler and no menu.
   */
  @Override
  protected Widget createOptionsBox() {
    this.csrOptionsBox = new OptionsBox();
    this.csrOptionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());
    if (hasExpandAccess()) {
      // Flips the current state instead of using the button's value, then signals the parent. This
      // handler is also reached through the row click that createEntryRow forwards.
      this.csrOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean value) {
          CsrListEntry.this.setExpanded(!CsrListEntry.this.isExpanded);
          CsrListEntry.this.expandObservable.notifyObservers(null);
        }
      });
    }
    if (hasSelectionAccess()) {
      // Updates the local selection before notifying, and sends the current request's id with the
      // new value. For request 42 being checked, this sends id "42" (as returned by
      // getCsrIdAsString) with true.
      this.csrOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean value) {
          CsrListEntry.this.setSelected(value);
          CsrListEntry.this.csrSelectedObservable.notifyObservers(new IdAndBoolean(
              CsrListEntry.this.csr.getCsrIdAsString(), value));
        }
      });
    }
    // The menu's events are only relayed. A chosen key goes out unchanged on menuActionObservable,
    // and opening or closing the menu goes out as true or false on menuOpenObservable.
    if (hasMenuAccess()) {
      BurgerContextMenu menu = createContextMenu();
      menu.addStyleName(APPStyle.getCss().rowContextMenu());
      menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
        @Override
        public void onValueChange(ValueChangeEvent<MenuKey> event) {
          CsrListEntry.this.menuActionObservable.notifyObservers(event.getValue());
        }
      });
      menu.addOpenHandler(new OpenHandler<Menu>() {
        @Override
        public void onOpen(OpenEvent<Menu> event) {
          CsrListEntry.this.menuOpenObservable.notifyObservers(true);
        }
      });
      menu.addCloseHandler(new CloseHandler<Menu>() {
        @Override
        public void onClose(CloseEvent<Menu> event) {
          CsrListEntry.this.menuOpenObservable.notifyObservers(false);
        }
      });
      this.csrOptionsBox.setActionWidget(menu);
    }
    return this.csrOptionsBox;
  }

  @Override
  protected Widget createEntryRow() {
    EntryRow.Builder builder = new EntryRow.Builder();

    // A click anywhere on the row panel acts as a click on the expand button, so both paths share
    // the toggle logic in createOptionsBox.
    this.addPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        CsrListEntry.this.csrOptionsBox.fireClickExpandButton();
      }
    });

    // Labels are added to the builder in the order id, subject, fingerprint, state, which is the
    // order they are placed in the row.
    this.idLabel = new Label();
    builder.addLabel(this.idLabel, 243, 0, 16);
    this.subjectLabel = new Label();
    builder.addLabel(this.subjectLabel, 373, 16, 16);
    this.certFingerprintLabel = new Label();
    builder.addLabel(this.certFingerprintLabel, 245, 16, 16);
    this.stateLabel = new Label();
    builder.addLabel(this.stateLabel, 200, 16, 16);

    return builder.build();
  }

  /**
   * The details area holds a single titled cell whose value label is later filled by setDetails.
   */
  @Override
  protected Widget createDetailsWidget() {
    FlowPanel detailsPanel = new FlowPanel();
    detailsPanel.addStyleName(CSS.csrDetails());
    this.csrDescriptionCellValueLabel = new Label();
    detailsPanel.add(new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.csrDescriptionCellTitle(),
        this.csrDescriptionCellValueLabel, 550));
    return detailsPanel;
  }

  /**
   * Entries are generated by the menu, and each build reads the request currently held in csr, so
   * the enabled flags follow the latest setData.
   */
  private BurgerContextMenu createContextMenu() {
    return new BurgerContextMenu(false) {

      @Override
      protected List<MenuEntry> generateMenuEntries() {

        // The enabler is created from this row's single request and its id.
        CsrActionEnabler actionEnabler = CsrActionEnabler.getEnabler(
            CsrListEntry.this.csr.getCsrIdAsString(),
            CsrListEntry.this.csr);

        List<MenuEntry> menuEntries = Lists.newArrayList();
        // Approve, reject and edit-subject-and-approve are all enabled only when
        // hasSingleDecidableSelection is true.
        menuEntries.add(new MenuEntry(CsrActionKeys.OperationTypeCsr.APPROVE_CSR,
            CsrActionProcessor.MESSAGES.approveCertificates() + SharedMessages.MESSAGES.elipsis(),
            actionEnabler.hasSingleDecidableSelection()));
        menuEntries.add(new MenuEntry(CsrActionKeys.OperationTypeCsr.REJECT_CSR,
            CsrActionProcessor.MESSAGES.rejectCertificates() + SharedMessages.MESSAGES.elipsis(),
            actionEnabler.hasSingleDecidableSelection()));
        menuEntries.add(new MenuEntry(CsrActionKeys.OperationTypeCsr.EDIT_SUBJECT_AND_APPROVE,
            CsrActionProcessor.MESSAGES.editSubjectAndApprove() + SharedMessages.MESSAGES.elipsis(),
            actionEnabler.hasSingleDecidableSelection()));
        // Delete uses the looser hasSingleSelection check, so it can stay enabled where the three
        // decision actions are disabled.
        menuEntries.add(new MenuEntry(CsrActionKeys.OperationTypeCsr.DELETE,
            CsrActionProcessor.MESSAGES.deleteCertificate() + SharedMessages.MESSAGES.elipsis(),
            actionEnabler.hasSingleSelection()));
        return menuEntries;

      }
    };
  }

  /**
   * Expanding needs full or read-only access to certificate configuration. Selection and the menu,
   * below, need full access.
   */
  private boolean hasExpandAccess() {
    return this.userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CERTIFICATE_CONFIG,
        UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
  }

  private boolean hasSelectionAccess() {
    return this.userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CERTIFICATE_CONFIG,
        UserPrivileges.AccessType.FULL);
  }

  private boolean hasMenuAccess() {
    return this.userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CERTIFICATE_CONFIG,
        UserPrivileges.AccessType.FULL);
  }

}
