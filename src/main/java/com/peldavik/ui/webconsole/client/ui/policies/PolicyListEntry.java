/*
 * Builds and fills one GWT list row for a policy rule: a collapsed entry row with a disabled
 * marker, the name, a reorder stepper and a summary text, plus an expandable details panel with
 * the creator, the latest audit log, the scope and the policy details. The overridden factory
 * methods create the widgets and store them in fields, so setData, setDetails and setLatestLog
 * only work once those widgets exist. setData fills the row, setDetails fills the details only
 * while expanded, and setLatestLog caches the audit text that setDetails reuses. Clicks on the
 * checkbox, expand button, stepper, burger menu and audit link are passed on through six
 * Observables so the owning list can react. The user's access to POLICY_RULES decides which
 * controls get wired: full access adds selection, the menu and an active stepper, while read-only
 * access allows only expanding.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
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
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionEnabler;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionKeys;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell.CellStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.LatestAuditLogCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.events.AuditEvent.SubjectType;
import com.peldavik.ui.webconsole.shared.policies.Policies;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.PolicyScope;

import java.util.List;

import javax.annotation.Nullable;

public class PolicyListEntry extends ListEntryContainer {

  /**
   * GWT deferred binding generates the message and resource implementations at compile time, so
   * these constants are shared by all entries.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);

  protected static final Resources.Css CSS = RES.css();

  static {
    // Injects the stylesheet once for the class; the class names from CSS have no visual effect
    // until this has run.
    CSS.ensureInjected();
  }

  private final Observable<Target> goToTargetObservable = Observable.createObservable();
  private final Observable<Void> expandObservable = Observable.createObservable();
  private final Observable<Boolean> policySelectedObservable = Observable.createObservable();
  /**
   * Carries the Boolean that the StepperWidget reports for each click, and is only fed when the
   * user has full access.
   */
  public final Observable<Boolean> stepperClickedObservable = Observable.createObservable();
  private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
  private final Observable<Boolean> menuOpenObservable = Observable.createObservable();

  private OptionsBox policyOptionsBox;
  private Label nameLabel;
  private Label creatorLabel;
  private Label disabledMarker;
  private FlowPanel policyDetailsRow;
  private StepperWidget stepper;
  private FlowPanel scopDetailsRow;
  private FlexTableExtended detailsTable;
  private PolicyRule policyRule;
  private boolean enableStepperUp;
  private boolean enableStepperDown;
  private Label descriptionLabel;
  private LatestAuditLogCell latestLogEvent;
  private String auditLog;
  private boolean isPolicyFilterData;

  public PolicyListEntry(boolean isPolicyFilterData, UserPrivileges userPrivileges) {
    super(userPrivileges);
    this.isPolicyFilterData = isPolicyFilterData;
    // Placeholder shown in the audit cell until setLatestLog supplies an event.
    this.auditLog = "—";
  }

  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  public HandlerRegistration addPolicySelected(Observer<Boolean> observer) {
    return this.policySelectedObservable.registerObserver(observer);
  }

  public HandlerRegistration addStepperClickedObserver(Observer<Boolean> observer) {
    return this.stepperClickedObservable.registerObserver(observer);
  }

  public HandlerRegistration addExpandObserver(Observer<Void> observer) {
    return this.expandObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
    return this.menuActionObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
    return this.menuOpenObservable.registerObserver(observer);
  }

  /**
   * Fills the collapsed row from the rule; a null rule is stored but leaves all labels as they
   * were.
   */
  public void setData(PolicyRule policyRule) {
    this.policyRule = policyRule;
    if (policyRule == null) {
      return;
    }

    nameLabel.setText(policyRule.getName());
    // The second argument adds the style when true and removes it when false, so the disabled look
    // follows the rule's enabled flag on every call.
    nameLabel.setStyleName(APPStyle.getCss().disabledLabel(), !policyRule.getEnabledAsPrimitive());
    nameLabel.setStyleName(CSS.nameLabelDisabled(), !policyRule.getEnabledAsPrimitive());
    disabledMarker.setVisible(!policyRule.getEnabledAsPrimitive());

    // The rule's own policies win; the preset's policies are used only when the rule has none, and
    // the summary stays empty if neither is set.
    String summaryMessage = "";
    if (policyRule.getPolicies() != null) {
      summaryMessage = policyRule.getPolicies().getSummaryMessage();
    } else if ((policyRule.getPolicyPreset() != null)
        && (policyRule.getPolicyPreset().getPolicies() != null)) {
      summaryMessage = policyRule.getPolicyPreset().getPolicies().getSummaryMessage();
    }

    if (!Strings.isNullOrEmpty(policyRule.getDescription())) {
      summaryMessage += " " + policyRule.getDescription();
    }
    // Trimming removes the leading space added when only a description exists, e.g. summary ""
    // plus description "Block USB" gives " Block USB", then "Block USB"; if both are empty the
    // label shows the dash.
    summaryMessage = summaryMessage.trim();
    this.descriptionLabel.setText(
        Strings.isNullOrEmpty(summaryMessage) ? "—" : summaryMessage);
    descriptionLabel.setStyleName(
        APPStyle.getCss().disabledLabel(), !policyRule.getEnabledAsPrimitive());

    // Default rules can never be selected, so the base selection is cleared and the checkbox is
    // disabled and unchecked.
    if (policyRule.getIsDefaultAsPrimitive()) {
      super.setSelected(false);
      policyOptionsBox.enableSelectionBox(false);
      policyOptionsBox.setSelectionBoxValue(CheckboxState.UNCHECKED);
    } else {
      // Otherwise the checkbox is usable only with full access and when PolicyUtils allows it for
      // this rule's prior scope, and it shows the base class's current isSelected.
      policyOptionsBox.enableSelectionBox(
          hasFullAccess()
              && PolicyUtils.canBeSelected(
                  isPolicyFilterData, policyRule.getIsDefaultAsPrimitive(), policyRule.getPriorScope()));
      policyOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
    }
    policyOptionsBox.enableExpandButton(hasExpandAccess());
    policyOptionsBox.setExpandButtonValue(isExpanded);

    // True for default rules or filter data; when true, the action menu and the stepper are both
    // hidden.
    boolean enablePolicyOperation =
        policyRule.getIsDefaultAsPrimitive() || isPolicyFilterData ? true : false;
    policyOptionsBox.setActionWidgetVisible(!enablePolicyOperation);
    // The stepper also needs a non-negative ordering number, e.g. an ordering number of -1 hides
    // it even for a normal rule.
    stepper.setVisible(
        !enablePolicyOperation && policyRule.getOrderingNumberAsPrimitive() >= 0 ? true : false);

    // Add appropriate ellipsis style that promotes horizontal revealing
    nameLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
    // Deferred so the check runs after the browser has laid out the new text; the reveal style,
    // cleared just above, is added back only if the name is truncated.
    Scheduler.get()
        .scheduleDeferred(
            new ScheduledCommand() {
              @Override
              public void execute() {
                nameLabel.setStyleName(
                    APPStyle.getCss().rowElementLabelReveal(),
                    Tools.isEllipsisActive(nameLabel.getElement()));
              }
            });
  }

  /**
   * Does nothing while collapsed, so the caller has to call it again after expanding for the
   * details to show current data.
   */
  public void setDetails(PolicyRule policyRule) {
    if (!isExpanded) {
      return;
    }

    // Default rules hide the audit cell, and the audit title is set only for users with full or
    // read-only audit-log access.
    latestLogEvent.setVisible(!policyRule.getIsDefaultAsPrimitive());
    if (userPrivileges.hasAccessToFeature(
        UiFeature.AUDIT_LOG, AccessType.FULL, AccessType.READONLY)) {
      latestLogEvent.setLatestLogEventTitleHtml(SubjectType.POLICY_RULE, policyRule.getUuid());
    }
    // Reuses the text cached by setLatestLog, or the dash if no event has arrived.
    latestLogEvent.setLatestLogEvent(this.auditLog);

    this.creatorLabel.setText(
        Strings.isNullOrEmpty(policyRule.getCreator()) ? "—" : policyRule.getCreator());

    // Scope
    PolicyScope scope =
        (policyRule != null && policyRule.getScope() != null) ? policyRule.getScope() : null;
    // Cleared before rebuilding so repeated calls replace the scope block instead of stacking new
    // ones; an empty ScopeDetails is not added.
    this.scopDetailsRow.clear();
    ScopeDetails scopeDetails = new ScopeDetails(scope);
    if (scopeDetails.hasDetails()) {
      scopDetailsRow.add(scopeDetails);
    }

    // Policies Info
    Policies policies = (policyRule != null) ? policyRule.getPolicies() : null;
    this.policyDetailsRow.clear();
    PolicyDetails policyDetails;
    // Here a preset takes precedence over the rule's own policies, the reverse of the summary
    // order in setData.
    if (policyRule.getPolicyPreset() != null) {
      // add details of the preset
      policyDetails = new PolicyDetails(policyRule.getPolicyPreset());
    } else {
      policyDetails = new PolicyDetails(policies);
    }
    if (policyDetails.hasDetails()) {
      policyDetailsRow.add(policyDetails);
    }
  }

  /**
   * A null event only resets the cached text to the dash; the cell picks it up on the next
   * setDetails call.
   */
  public void setLatestLog(@Nullable AuditEvent event) {
    if (event == null) {
      this.auditLog = "—";
      return;
    }

    // Joins action and comment with ". " unless the action already ends in a period, e.g. "Edited"
    // and "typo" give "Edited. typo", "Done." and "ok" give "Done. ok"; an empty action leaves
    // just the comment.
    auditLog =
        Strings.isNullOrEmpty(event.getAction())
            ? ""
            : event.getAction() + ((event.getAction().endsWith(".")) ? " " : ". ");
    auditLog = auditLog.concat(event.getComment());
    // Pushes the text to the cell at once, so this must run after createGeneralDetails has built
    // latestLogEvent.
    latestLogEvent.setLatestLogEvent(auditLog);
  }

  /**
   * Keeps the expand button in sync when expansion is changed from code rather than by a click.
   */
  @Override
  public void setExpanded(boolean isExpanded) {
    super.setExpanded(isExpanded);
    policyOptionsBox.setExpandButtonValue(isExpanded);
  }

  /**
   * The flags are stored as well as applied, because the context menu reads them when it builds
   * its step entries.
   */
  public void setStepper(boolean enableStepperUp, boolean enableStepperDown) {
    this.enableStepperUp = enableStepperUp;
    this.enableStepperDown = enableStepperDown;
    this.stepper.setEnabledUp(enableStepperUp);
    this.stepper.setEnabledDown(enableStepperDown);
  }

  /**
   * Mirrors the selection into the checkbox so programmatic selection and the visible state agree.
   */
  @Override
  public void setSelected(boolean isSelected) {
    super.setSelected(isSelected);
    policyOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
  }

  /**
   * Wires controls by privilege: the expand observer needs full or read-only access, while
   * selection and the burger menu need full access.
   */
  @Override
  protected Widget createOptionsBox() {
    policyOptionsBox = new OptionsBox();
    policyOptionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());
    if (hasExpandAccess()) {
      policyOptionsBox.addExpandButtonValueObserver(
          new Observer<Boolean>() {

            @Override
            public void update(Boolean e) {
              // Toggles from the current isExpanded rather than the reported value, then tells
              // listeners to refresh, e.g. to call setDetails.
              setExpanded(!isExpanded);
              expandObservable.notifyObservers(null);
            }
          });
    }

    if (hasFullAccess()) {
      policyOptionsBox.addSelectBoxObserver(
          new Observer<Boolean>() {
            @Override
            public void update(Boolean e) {
              // Applies the selection locally before notifying, so observers already see the new
              // state.
              setSelected(e);
              policySelectedObservable.notifyObservers(e);
            }
          });
      BurgerContextMenu menu = createContextMenu();
      menu.addValueChangeHandler(
          new ValueChangeHandler<MenuKey>() {

            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event) {
              // Forwards the chosen menu key; the open and close handlers below report true and
              // false so the owner can track whether a menu is open.
              menuActionObservable.notifyObservers(event.getValue());
            }
          });
      menu.addOpenHandler(
          new OpenHandler<Menu>() {
            @Override
            public void onOpen(OpenEvent<Menu> event) {
              menuOpenObservable.notifyObservers(true);
            }
          });
      menu.addCloseHandler(
          new CloseHandler<Menu>() {
            @Override
            public void onClose(CloseEvent<Menu> event) {
              menuOpenObservable.notifyObservers(false);
            }
          });
      policyOptionsBox.setActionWidget(menu);
    }
    return policyOptionsBox;
  }

  @Override
  protected Widget createEntryRow() {
    EntryRow.Builder builder = new EntryRow.Builder();

    // A click anywhere on the row panel acts as a click on the expand button.
    addPanelClickedObserver(
        new Observer<Void>() {
          @Override
          public void update(Void e) {
            policyOptionsBox.fireClickExpandButton();
          }
        });

    // Marker in column 0 and name in column 1, so the disabled marker sits before the name.
    FlexTableExtended ftNameLabelRow = new FlexTableExtended(0);
    disabledMarker = new Label(SharedMessages.MESSAGES.disabledMarker());
    disabledMarker.addStyleName(APPStyle.getCss().disabledMarker());
    disabledMarker.setVisible(false);
    ftNameLabelRow.setWidget(0, 0, disabledMarker);
    nameLabel = new Label();
    EntryRow.decorateAsListEntryLabel(nameLabel);
    nameLabel.addStyleName(CSS.nameLabel());
    ftNameLabelRow.setWidget(0, 1, nameLabel);
    builder.addWidget(ftNameLabelRow, 433, 0, 0);

    SimplePanel stepperPanel = new SimplePanel();
    // With full access the stepper's clicks are forwarded; otherwise it is built with true and no
    // observer is attached.
    if (hasFullAccess()) {
      stepper = new StepperWidget(false);
      stepper.addClickedObserver(
          new Observer<Boolean>() {
            @Override
            public void update(Boolean e) {
              stepperClickedObservable.notifyObservers(e);
            }
          });
    } else {
      stepper = new StepperWidget(true);
    }
    stepperPanel.setWidget(stepper);
    stepper.setTitle(MESSAGES.stepperTitle());
    builder.addWidget(stepperPanel, 18, 4, 16);

    descriptionLabel = new Label();
    builder.addLabel(descriptionLabel, null, 16, 16);
    return builder.build();
  }

  /**
   * Lays out the details as three rows: general details (0), scope (1) and policies (2); both data
   * rows use the same row style.
   */
  @Override
  protected Widget createDetailsWidget() {
    DetailsContainer detailsContainer = new DetailsContainer();
    detailsTable = new FlexTableExtended(0);
    detailsContainer.add(detailsTable);
    detailsTable.setWidget(0, 0, createGeneralDetails());
    scopDetailsRow = new FlowPanel();
    scopDetailsRow.addStyleName(CSS.scopeDetailsRow());
    detailsTable.setWidget(1, 0, scopDetailsRow);

    policyDetailsRow = new FlowPanel();
    policyDetailsRow.addStyleName(CSS.scopeDetailsRow());
    detailsTable.setWidget(2, 0, policyDetailsRow);
    return detailsContainer;
  }

  /**
   * Builds the creator cell and the latest-audit cell, storing both labels in fields for
   * setDetails and setLatestLog.
   */
  private Widget createGeneralDetails() {
    FlexTableExtended ftDetailsTable = new FlexTableExtended(0);

    creatorLabel = new Label();
    ftDetailsTable.setWidget(
        0,
        0,
        new DetailsCell(
            CellStyle.PLAIN,
            MESSAGES.creator(),
            creatorLabel,
            569));

    latestLogEvent =
        new LatestAuditLogCell(
            userPrivileges, 569);

    latestLogEvent.addGoToTargetObserver(
        new Observer<Target>() {
          @Override
          public void update(Target e) {
            // Passes the audit cell's navigation target on unchanged to this entry's observers.
            goToTargetObservable.notifyObservers(e);
          }
        });

    ftDetailsTable.setWidget(0, 1, latestLogEvent);
    return ftDetailsTable;
  }

  /**
   * Entries are built from the current policyRule and stepper flags, so they reflect whatever
   * setData and setStepper last applied.
   */
  private BurgerContextMenu createContextMenu() {
    return new BurgerContextMenu(false) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        PolicyActionEnabler pae =
            PolicyActionEnabler.getEnabler(policyRule.getUuid(), policyRule);
        List<MenuEntry> entries = Lists.newArrayList();
        entries.add(
            new MenuEntry(
                PolicyActionKeys.OperationTypePolicy.EDIT_POLICY,
                PolicyActionProcessor.MESSAGES.edit() + SharedMessages.MESSAGES.elipsis(),
                pae.hasSinglePolicySelection()));
        entries.add(
            new MenuEntry(
                PolicyActionKeys.OperationTypePolicy.DELETE,
                PolicyActionProcessor.MESSAGES.delete() + SharedMessages.MESSAGES.elipsis(),
                pae.hasSelection()));
        // Step entries appear, after a separator, only while the stepper is visible, and they use
        // the same enable flags as the stepper buttons.
        if (stepper.isVisible()) {
          entries.add(
              new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
          entries.add(
              new MenuEntry(
                  PolicyActionKeys.OperationTypePolicy.STEP_UP,
                  PolicyActionProcessor.MESSAGES.stepUp(),
                  enableStepperUp));
          entries.add(
              new MenuEntry(
                  PolicyActionKeys.OperationTypePolicy.STEP_DOWN,
                  PolicyActionProcessor.MESSAGES.stepDown(),
                  enableStepperDown));
        }
        return entries;
      }
    };
  }

  /**
   * Expanding needs full or read-only POLICY_RULES access.
   */
  private boolean hasExpandAccess() {
    return userPrivileges.hasAccessToFeature(
        UiFeature.POLICY_RULES, AccessType.FULL, AccessType.READONLY);
  }

  /**
   * Selection, the menu and the active stepper need full POLICY_RULES access.
   */
  private boolean hasFullAccess() {
    return userPrivileges.hasAccessToFeature(UiFeature.POLICY_RULES, AccessType.FULL);
  }

  /**
   * The default texts are used when no localized value exists for the current locale.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("UUID")
    String uuid();

    @DefaultMessage("Modified by")
    String creator();

    @DefaultMessage("Description")
    String description();

    @DefaultMessage("Ordering number")
    String orderingNumber();

    @DefaultMessage("default")
    String defaultMarker();

    @DefaultMessage("Reorder policy rule")
    String stepperTitle();
  }

  /**
   * Binds the CSS file; each method in Css returns the class name generated for the rule of the
   * same name.
   */
  public interface Resources extends ClientBundle {

    @Source("css/PolicyListEntry.css")
    Css css();

    public interface Css extends CssResource {

      String nameLabel();

      String nameLabelDisabled();

      String scopeDetailsRow();
    }
  }
}
