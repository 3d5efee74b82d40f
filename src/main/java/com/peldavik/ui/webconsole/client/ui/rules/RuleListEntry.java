/*
 * Renders one alert rule as an expandable list row. The row shows the rule id, the alert delay,
 * the severity and an alert count; the details panel shows the parsed sensor description, the
 * suggested action, the timing settings and one notification widget per firing alert. The
 * createEntryRow, createOptionsBox and createDetailsWidget overrides build the widgets and assign
 * the label and HTML fields, which setData, setDetails and setFiringRules then fill. setData must
 * come before setFiringRules and before the menu opens, because both read the stored rule. Expand
 * toggles, menu picks, menu open/close, and go-to-target and silence requests from child
 * notifications are all re-emitted through five observables, which outside code subscribes to with
 * the add...Observer methods.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.rules.menu.AlertRuleActionEnabler;
import com.peldavik.ui.webconsole.client.ui.rules.menu.AlertRuleActionKeys;
import com.peldavik.ui.webconsole.client.ui.rules.menu.AlertRuleActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.FiringRuleNotification;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.Units;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class RuleListEntry extends ListEntryContainer {
  /**
   * GWT.create generates the Messages implementation, and one static instance is shared by every
   * entry.
   */
  private static final WidgetMesssages MESSAGES = GWT.create(WidgetMesssages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    // Injects the stylesheet once, when the class loads, so the class names returned by CSS take
    // effect before any entry is shown.
    CSS.ensureInjected();
  }

  /**
   * The observable to listen for expand button click actions.
   */
  private final Observable<Void> expandObservable = Observable.createObservable();

  /**
   * The observable to listen for menu action button clicks.
   */
  private final Observable<MenuKey> menuActionObservable = Observable.createObservable();

  /**
   * The observable to listen for menu open button interactions.
   */
  private final Observable<Boolean> menuOpenObservable = Observable.createObservable();

  /**
   * The observable to listen for go to target events.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable =
      Observable.createObservable();

  /**
   * The observable to request to silence an alert rule.
   */
  private final Observable<SilenceAlertRequest> silenceAlertObservable =
      Observable.createObservable();

  /**
   * The resolvers and repositories are only passed on, unchanged, to each FiringRuleNotification
   * built in setFiringRules.
   */
  private final VolumeResolver volumeResolver;
  private final TenantResolver tenantResolver;
  private final ClientRepository clientRepository;
  private final ServiceRepository serviceRepository;
  private ExternalStorageResolver externalStorageResolver;

  /**
   * Set by setData and read later by setRuleEnabled, setFiringRules and the context menu, so those
   * all need setData to have run first.
   */
  private RuleDescriptor rule;
  /*
   * Entry components
   */
  private Label ruleIdlabel;
  private Label enabledLabel;
  private Label severityLabel;
  private Label firingLabel;

  /*
   * Details components
   */
  private FlowPanel alertsContainer;
  private HTML sensorMessage;
  private HTML alertAfterSetting;
  private HTML alertOnlySetting;
  /**
   * Shown in front of the rule id only while the rule is disabled; created hidden in
   * createEntryRow.
   */
  private Label disabledMarker;
  private OptionsBox optionsBox;
  private HTML suggestedAction;

  @Inject
  public RuleListEntry(UserPrivileges privileges, VolumeResolver volumeResolver,
      TenantResolver tenantResolver, ClientRepository clientRepository,
      ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver) {
    super(privileges);
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
    this.clientRepository = clientRepository;
    this.serviceRepository = serviceRepository;
    this.externalStorageResolver =  externalStorageResolver;
  }

  /**
   * Each add...Observer method returns a registration whose removal unsubscribes that observer
   * again.
   */
  public HandlerRegistration addExpandObserver(Observer<Void> observer) {
    return expandObservable.registerObserver(observer);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
    return menuActionObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
    return menuOpenObservable.registerObserver(observer);
  }

  public HandlerRegistration addSilenceAlertObserver(Observer<SilenceAlertRequest> observer) {
    return silenceAlertObservable.registerObserver(observer);
  }

  /*
   * Public widget methods.
   */
  /**
   * Sets the displayed data.
   */
  public void setData(RuleDescriptor rule) {
    this.rule = rule;
    /*
     * Set entry panel
     */
    ruleIdlabel.setText(rule.getRuleIdentifier());
    // addStyleName only adds, so repeated setData calls leave the same single row-label class in
    // place.
    severityLabel.setText(rule.getSeverity().toString());
    severityLabel.addStyleName(APPStyle.getCss().rowElementLabel());

    // For an enabled rule with an alert delay of 300 this shows "300s"; a disabled rule shows an
    // empty cell.
    enabledLabel.setText(rule.isEnabled() ? rule.getAlertAfterSeconds() + "s" : "");
    // Placeholder until setFiringRules writes the real status text.
    firingLabel.setText("—");

    setRuleEnabled(rule.isEnabled());

    // optionsBox is only assigned in createOptionsBox; this check lets setData run even when that
    // has not happened yet.
    if (optionsBox != null) {
      optionsBox.enableExpandButton(hasExpandAccess());
      optionsBox.setExpandButtonValue(isExpanded);
    }
  }

  @Override
  public void setExpanded(boolean isExpanded) {
    super.setExpanded(isExpanded);

    // Unlike setData, this dereferences optionsBox directly, so createOptionsBox must have run
    // before expansion is changed.
    optionsBox.setExpandButtonValue(isExpanded);
  }

  /*
   * Set details
   */
  /**
   * Sets the displayed rule details.
   */
  public void setDetails(@Nullable RuleDescriptor rule) {
    // A null rule drops the references to the detail widgets instead of clearing their text; the
    // non-null branch then needs the widgets made by createDetailsWidget.
    if (rule == null) {
      sensorMessage = null;
      suggestedAction = null;
      alertAfterSetting = null;
      alertsContainer = null;
    } else {
      // The sensor text is assembled from the parsed description blocks and parameters, then its
      // first letter is capitalised.
      sensorMessage.setHTML(Tools.capitalizeFirstLetter(getSensorMessage(rule)));
      suggestedAction.setHTML(formatSuggestedAction(rule.getSensorSuggestedAction()));
      // The alert delay is formatted by Tools.formatSeconds and placed in bold inside the "alert
      // after sensor has been firing for" message.
      alertAfterSetting.setHTML(
          RuleListEntry.MESSAGES.labelAlertingAfter(Tools.formatSeconds(rule.getAlertAfterSeconds(),
              false)));
      alertOnlySetting.setHTML(getAlertTimeRestrictionsMessage(rule));
    }
  }

  /**
   * Sets the displayed firing rules.
   */
  public void setFiringRules(Collection<FiringRule> firingRules) {
    // setStyleName with a boolean adds or removes the class, so each call resets the error and
    // warning colouring; a disabled rule gets neither.
    severityLabel.setStyleName(APPStyle.getCss().labelError(),
        rule.isEnabled() && rule.getSeverity() == FiringRule.Severity.ERROR);
    severityLabel.setStyleName(APPStyle.getCss().labelWarning(),
        rule.isEnabled() && rule.getSeverity() == FiringRule.Severity.WARNING);
    // Starts as the total and is decremented once for each acknowledged or silenced alert, so what
    // remains counts the truly active ones.
    int firingSize = firingRules.size();
    int silenceSize = 0;
    int ackSize = 0;
    if (firingRules != null && !firingRules.isEmpty()) {
      // Notification widgets are built only when the base container holds a details widget; the
      // counts below are computed either way.
      if (!super.detailsContainerIsEmpty()) {
        alertsContainer.setStyleName(CSS.ruleTextContainer(), true);

        // These relays are created once per call and shared by every notification, so subscribers
        // of this entry receive child events without registering on each notification.
        Observer<GoToTargetObserver.Target> targetObserver =
            new Observer<GoToTargetObserver.Target>() {
              @Override
              public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
              }
            };
        Observer<Boolean> menuObserver = new Observer<Boolean>() {
          @Override
          public void update(Boolean value) {
            menuOpenObservable.notifyObservers(value);
          }
        };
        Observer<SilenceAlertRequest> silenceAlertObserver =
            new Observer<SilenceAlertRequest>() {
          @Override
          public void update(SilenceAlertRequest request) {
            silenceAlertObservable.notifyObservers(request);
          }
        };
        for (FiringRule firingRule : firingRules) {
          if (!super.detailsContainerIsEmpty()) {
            FiringRuleNotification notification =
                new FiringRuleNotification(userPrivileges, volumeResolver, tenantResolver,
                    clientRepository, serviceRepository, externalStorageResolver, firingRule);
            notification.addGoToTargetObserver(targetObserver);
            notification.addMenuOpenObserver(menuObserver);
            notification.addSilenceAlertObserver(silenceAlertObserver);
            // Notifications are appended and never replaced here, so calling this twice without
            // clearFiringRules in between shows each alert twice.
            alertsContainer.add(notification);
          }
        }
      }
      for (FiringRule firingRule : firingRules) {
        // A silenced-until value of Long.MAX_VALUE counts as acknowledged. Otherwise a positive
        // value still in the future counts as silenced; for example, 2000 seconds becomes 2000000
        // ms and is compared with the current time. Zero or a past time leaves the alert counted
        // as firing.
        if (firingRule.getSilencedUntilTimestampInS() == Long.MAX_VALUE) {
          ++ackSize;
          --firingSize;
        } else if (firingRule.getSilencedUntilTimestampInS() > 0
            && firingRule.getSilencedUntilTimestampInS() * Units.SECONDS_IN_MILLISECONDS - System.currentTimeMillis() > 0) {
          ++silenceSize;
          --firingSize;
        }
      }
    }
    // Only non-zero counts produce a token. For example, 2 active and 1 acknowledged alerts join
    // to "2 active, 1 acknowledged", and the suffix below makes it "2 active, 1 acknowledged
    // alerts".
    List<String> statusTokens = Lists.newArrayList();
    if (firingSize > 0) {
      statusTokens.add(RuleListEntry.MESSAGES.firing(firingSize));
    }
    if (silenceSize > 0) {
      statusTokens.add(RuleListEntry.MESSAGES.silenced(silenceSize));
    }
    if (ackSize > 0) {
      statusTokens.add(RuleListEntry.MESSAGES.acknowledged(ackSize));
    }
    String status = Joiner.on(", ").join(statusTokens);
    String labelText = "";
    // The plural suffix depends on the total of all three counts: a single active alert gives "1
    // active alert".
    if (firingSize + silenceSize + ackSize > 1) {
      labelText = status + " alerts";
    } else {
      labelText = status + " alert";
    }
    firingLabel.setText(labelText);
  }

  public void clearFiringRules() {
    // The alerts container only exists when details were created; clearing it also removes the
    // ruleTextContainer style that setFiringRules added.
    if (!super.detailsContainerIsEmpty()) {
      alertsContainer.clear();
      alertsContainer.setStyleName(CSS.ruleTextContainer(), false);
    }
  }

  /*
   * Widget initialization methods.
   */
  @Override
  protected Widget createOptionsBox() {
    // Kept in a field because setData, setExpanded and the row-click observer all reach the expand
    // button through it.
    optionsBox = new OptionsBox();
    optionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());

    /*
     * If we have access to the event/details
     */
    if (hasExpandAccess()) {
      // The button's new value is ignored and observers get null; they only learn that a toggle
      // happened and decide expansion themselves, for example through setExpanded.
      optionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean value) {
          expandObservable.notifyObservers(null);
        }
      });
    }
    /*
     * Burger context menu
     */
    if (hasMenuAccess()) {
      // The menu needs FULL access, while expanding also allows READONLY, so read-only users can
      // open the details but get no actions.
      BurgerContextMenu menu = createContextMenu();
      menu.addStyleName(APPStyle.getCss().rowContextMenu());
      menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
        @Override
        public void onValueChange(ValueChangeEvent<MenuKey> event) {
          // The chosen menu entry's key is forwarded unchanged to menu action observers.
          menuActionObservable.notifyObservers(event.getValue());
        }
      });
      menu.addOpenHandler(new OpenHandler<Menu>() {
        @Override
        public void onOpen(OpenEvent<Menu> event) {
          // Open sends true and close sends false, the same values child notifications forward
          // through the shared menu relay.
          menuOpenObservable.notifyObservers(true);
        }
      });
      menu.addCloseHandler(new CloseHandler<Menu>() {
        @Override
        public void onClose(CloseEvent<Menu> event) {
          menuOpenObservable.notifyObservers(false);
        }
      });
      optionsBox.setActionWidget(menu);
    }
    return optionsBox;
  }

  @Override
  protected Widget createEntryRow() {
    EntryRow.Builder rowBuilder = new EntryRow.Builder();
    // A click anywhere on the row is turned into an expand-button click, so row clicks and button
    // clicks reach observers by the same path; this needs optionsBox to exist by the time the row
    // is clicked.
    addPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        optionsBox.fireClickExpandButton();
      }
    });

    // The marker goes in column 0 and the rule id in column 1 of one small table, so the
    // "disabled" marker sits directly before the id inside a single row cell.
    FlexTableExtended labelContainer = new FlexTableExtended(0);

    disabledMarker = new Label(SharedMessages.MESSAGES.disabledMarker());
    disabledMarker.addStyleName(APPStyle.getCss().disabledMarker());
    // Hidden at creation; setRuleEnabled shows it once a disabled rule is set.
    disabledMarker.setVisible(false);
    labelContainer.setWidget(0, 0, disabledMarker);

    ruleIdlabel = new Label();
    EntryRow.decorateAsListEntryLabel(ruleIdlabel);
    ruleIdlabel.addStyleName(CSS.listEntryRuleId());
    labelContainer.setWidget(0, 1, ruleIdlabel);

    rowBuilder.addWidget(labelContainer, 494, 0, 16);
    enabledLabel = new Label();
    rowBuilder.addLabel(enabledLabel, 73, 16, 16);
    severityLabel = new Label();
    rowBuilder.addLabel(severityLabel, 173, 16, 16);
    firingLabel = new Label();
    rowBuilder.addLabel(firingLabel, null, 16, 0);

    return rowBuilder.build();
  }

  @Override
  protected Widget createDetailsWidget() {
    // Each section is placed at the next free row via getRowCount, so the code order is the screen
    // order: sensor description, suggested action, alert settings, then the alerts list.
    DetailsContainer rootPanel = new DetailsContainer();

    FlexTableExtended tableRoot = new FlexTableExtended(0);
    rootPanel.add(tableRoot);

    FlexTableExtended table = new FlexTableExtended(0);
    table.addStyleName(CSS.row());
    table.setCellPaddingBottomPx(5);
    table.setCellPaddingTopPx(5);
    tableRoot.setWidget(0, 0, table);

    /*
     * Sensor description
     */
    int row = table.getRowCount();
    sensorMessage = new HTML();
    DetailsCell cell =
        new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.sensorDescription(),
            sensorMessage, 850, 44, 20);
    table.setWidget(row, 0, cell);

    /*
     * Suggested action
     */
    row = table.getRowCount();
    suggestedAction = new HTML();
    suggestedAction.addStyleName(APPStyle.getCss().label12_16_M());
    DetailsEntry entry = new DetailsEntry(MESSAGES.suggestedAction(), suggestedAction, 850);
    table.setWidget(row, 0, entry);

    /*
     * Alert settings
     */
    row = table.getRowCount();
    FlexTableExtended alertSettingsTable = new FlexTableExtended(0);
    cell = new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.alertSettingsTitle(),
        alertSettingsTable, 850, 65, 20);
    table.setWidget(row, 0, cell);

    alertAfterSetting = new HTML();
    alertAfterSetting.addStyleName(APPStyle.getCss().label12_16_M());
    // Row 0 of the settings table holds the alert-after text and row 1 the weekday and hour
    // restriction text.
    alertSettingsTable.setWidget(0, 0, alertAfterSetting);
    alertOnlySetting = new HTML();
    alertOnlySetting.addStyleName(APPStyle.getCss().label12_16_M());
    alertSettingsTable.setWidget(1, 0, alertOnlySetting);

    /*
     * Container for all the alerts.
     */
    row = table.getRowCount();
    // Filled with FiringRuleNotification widgets by setFiringRules and emptied by
    // clearFiringRules.
    alertsContainer = new FlowPanel();
    table.setWidget(row, 0, alertsContainer);

    return rootPanel;
  }

  /**
   * Enables or disables the rule given the {@link #rule}.
   */
  private void setRuleEnabled(boolean enabled) {
    // State comes from the stored rule rather than the argument; each boolean setStyleName adds
    // the disabled class for a disabled rule and removes it otherwise, so switching a rule back
    // and forth restores the labels.
    ruleIdlabel.setStyleName(APPStyle.getCss().disabledLabel(), !rule.isEnabled());
    ruleIdlabel.setStyleName(CSS.ruleIdlabelDisabled(), !rule.isEnabled());
    disabledMarker.setVisible(!rule.isEnabled());
    severityLabel.setStyleName(APPStyle.getCss().disabledLabel(), !rule.isEnabled());
    enabledLabel.setStyleName(APPStyle.getCss().disabledLabel(), !rule.isEnabled());
    firingLabel.setStyleName(APPStyle.getCss().disabledLabel(), !rule.isEnabled());
  }

  private BurgerContextMenu createContextMenu() {
    // The entries are rebuilt from the current rule each time generateMenuEntries runs, so the
    // toggle follows the latest setData. Edit is always present and enabled; the second entry
    // becomes ENABLE when the enabler reports a disabled selection, otherwise DISABLE.
    return new BurgerContextMenu(false) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        AlertRuleActionEnabler alertRuleActionEnabler =
            AlertRuleActionEnabler.getEnabler(rule.getRuleIdentifier(), rule);
        List<MenuEntry> entries = Lists.newArrayList();
        entries.add(new MenuEntry(
            AlertRuleActionKeys.OperationTypeAlertRule.EDIT,
            AlertRuleActionProcessor.MESSAGES.edit() + SharedMessages.MESSAGES.elipsis(), true));
        entries.add(new MenuEntry(
            alertRuleActionEnabler.hasDisabledSelection() ?
                AlertRuleActionKeys.OperationTypeAlertRule.ENABLE :
                AlertRuleActionKeys.OperationTypeAlertRule.DISABLE,
            alertRuleActionEnabler.hasDisabledSelection() ?
                AlertRuleActionProcessor.MESSAGES.enable() :
                AlertRuleActionProcessor.MESSAGES.disable(),
            true));
        return entries;
      }
    };
  }

  private boolean hasExpandAccess() {
    // Expanding the details is allowed with either FULL or READONLY access to the alert rules
    // feature.
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERT_RULES,
        UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
  }

  private boolean hasMenuAccess() {
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERT_RULES,
        UserPrivileges.AccessType.FULL);
  }

  /*
   * Private static methods.
   */
  private static String getSensorMessage(RuleDescriptor rule) {
    // Interleaves description blocks with parameters: block i is followed by parameter i in bold
    // when such a parameter exists, blocks beyond the parameter list are appended bare, and
    // parameters beyond the blocks are dropped. The blocks are inserted as HTML without escaping.
    String str = "";
    RuleSensorParsed sensor = AlertRuleSensorUtility.getParsedSensor(rule);
    List<RuleSensorParsed.RuleSensorParameter> paramList = sensor.getParameters();
    if (!sensor.getDescriptionBlocks().isEmpty()) {
      for (int i = 0; i < sensor.getDescriptionBlocks().size(); i++) {
        str = str.concat(sensor.getDescriptionBlocks().get(i));
        if (i < paramList.size()) {
          switch (paramList.get(i).getType()) {
            // BYTE values go through the decimal byte formatter, TIME values through
            // Tools.formatSeconds, while COUNT and TEXT values are HTML-escaped; any other type
            // throws IllegalStateException and rendering of the details stops.
            case BYTE:
              str =
                  str.concat("<b>"
                      + NumberUnitFormatter.getDecimalBytesFormat()
                          .format(Long.valueOf(paramList.get(i).getValue())) + "</b>");
              break;
            case COUNT:
              str = str.concat("<b>"
                  + SafeHtmlUtils.htmlEscape(String.valueOf(paramList.get(i).getValue()))
                  + "</b>");
              break;
            case TEXT:
              str = str.concat("<b>"
                  + SafeHtmlUtils.htmlEscape(String.valueOf(paramList.get(i).getValue()))
                  + "</b>");
              break;
            case TIME:
              str =
                  str.concat("<b>"
                      + Tools.formatSeconds(Long.valueOf(paramList.get(i).getValue()), false)
                      + "</b>");
              break;
            default:
              throw new IllegalStateException("Unknown alert sensor parameter type: "
                  + paramList.get(i).getType());
          }
        }
      }
    }
    return str;
  }

  private static String getAlertTimeRestrictionsMessage(RuleDescriptor ruleDescriptor) {
    // Null weekday entries are skipped, and each remaining one is turned into display text by
    // Tools.convertRestrictTimeWeekday.
    List<String> weekdays = Lists.newArrayList();
    if (ruleDescriptor.getRestrictTime() != null
        && ruleDescriptor.getRestrictTime().getRestrictToWeekdays() != null
        && !ruleDescriptor.getRestrictTime().getRestrictToWeekdays().isEmpty()) {
      for (Integer weekday : ruleDescriptor.getRestrictTime().getRestrictToWeekdays()) {
        if (weekday == null) {
          continue;
        }
        weekdays.add(Tools.convertRestrictTimeWeekday(weekday));
      }
    }
    String hourConstraints = "";
    if (ruleDescriptor.getRestrictTime() != null
        && ruleDescriptor.getRestrictTime().getRestrictToHours() != null
        && !ruleDescriptor.getRestrictTime().getRestrictToHours().isEmpty()) {
      // Only the first and last list entries are used, so the list is read as an ordered range.
      // Hours 8 through 17 give "between <b>08:00</b> and <b>17:59</b>", and a null end becomes
      // "00".
      List<Integer> restrictedHours = ruleDescriptor.getRestrictTime().getRestrictToHours();
      Integer firstHour = restrictedHours.get(0);
      Integer lastHour = restrictedHours.get(restrictedHours.size() - 1);
      String firstHourFormatted =
          firstHour == null ? "00" : NumberFormat.getFormat("00").format(firstHour);
      String lastHourFormatted =
          lastHour == null ? "00" : NumberFormat.getFormat("00").format(lastHour);
      hourConstraints =
          RuleListEntry.MESSAGES.hourRestriction(firstHourFormatted, lastHourFormatted);
    }
    String result = "";
    // With neither weekdays nor hours, the no-restriction text is used. Otherwise, two weekdays
    // plus hours 8 to 17 give "alert only on <b>A, B</b> between <b>08:00</b> and <b>17:59</b>",
    // with A and B being the converted weekday names.
    if (weekdays.isEmpty() && hourConstraints.isEmpty()) {
      result = RuleListEntry.MESSAGES.noRestriction();
    } else {
      result = RuleListEntry.MESSAGES.alertTimeItemLabel();
      if (!weekdays.isEmpty()) {
        result += " on <b>" + Joiner.on(", ").join(weekdays) + "</b>";
      }
      if (!hourConstraints.isEmpty()) {
        result += " " + hourConstraints;
      }
    }
    return result;
  }

  /**
   * Turns the "%(" and ")s" markers into italic tags, so "restart %(service)s" becomes "restart
   * <i>service</i>"; the parentheses are escaped because replaceAll takes a regular expression,
   * and the rest of the text is left unescaped.
   */
  private static String formatSuggestedAction(String unformatted) {
    String formatted = "";
    formatted = unformatted.replaceAll("%\\(", "<i>");
    return formatted.replaceAll("\\)s", "</i>");
  }

  @LocalizableResource.DefaultLocale("en")
  public static interface WidgetMesssages extends Messages {
    @DefaultMessage("alert after sensor has been firing for <b>{0}</b>")
    @LocalizableResource.Description("Label for an input with a time before the rule " +
        "should create an alert")
    String labelAlertingAfter(String timeInS);

    @DefaultMessage("{0} active")
    @LocalizableResource.Description("Label for rules that are currently active (alerting)")
    String firing(int nFiringAlerts);

    @DefaultMessage("{0} silenced")
    @LocalizableResource.Description("Label for rules that are currently silenced (alerting)")
    String silenced(int nSilencedAlerts);

    @DefaultMessage("{0} acknowledged")
    @LocalizableResource.Description("Label for rules that are currently acknowledged (alerting)")
    String acknowledged(int nAckAlerts);

    @DefaultMessage("alert only")
    @LocalizableResource.Description("Title label for alert time configuration")
    String alertTimeItemLabel();

    @DefaultMessage("between <b>{0}:00</b> and <b>{1}:59</b>")
    @LocalizableResource.Description("label")
    String hourRestriction(String firstHour, String lastHour);

    @DefaultMessage("Sensor description")
    @LocalizableResource.Description("Title label")
    String sensorDescription();

    @DefaultMessage("Alert settings")
    @LocalizableResource.Description("Title label")
    String alertSettingsTitle();

    @DefaultMessage("alert has no time restriction")
    @LocalizableResource.Description("Title label")
    String noRestriction();

    @DefaultMessage("Suggested action in case of active alert")
    @LocalizableResource.Description("Title label")
    String suggestedAction();
  }

  /**
   * The ClientBundle loads RuleListEntry.css; each Css method returns the generated class name for
   * the rule of the same name in that stylesheet.
   */
  public static interface Resources extends ClientBundle {

    @Source("css/RuleListEntry.css")
    Css css();

    public static interface Css extends CssResource {
      String listEntryRuleId();

      String ruleIdlabelDisabled();

      String ruleTextContainer();

      String row();
    }
  }
}
