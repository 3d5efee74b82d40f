/*
 * A GWT dialog where the user types a tenant name, either to create a new tenant or to rename an
 * existing one; the operation type passed at construction picks the mode. The constructor sets the
 * title and button texts, builds the name field, and in create mode only also builds a label scope
 * panel. It then defers focusing the name field. setTenant supplies the existing config, fills the
 * field in rename mode, and turns saving on or off. On confirm, the input is validated and merged
 * into a builder seeded from that config; the result goes to the create or the update observers,
 * and then the dialog hides.
 */
package com.peldavik.ui.webconsole.client.ui.config.tenantdomain;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.LabelScopeEditPanel;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionKeys.OperationTypeTenantDomain;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox.InputType;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.volumes.CreateTenantRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig.Builder;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor.TenantPair;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This is the dialog which is used when a tenant is created or renamed.
 *
 */
public class TenantConfigurationDialogBox extends ConfirmationDialogBoxGeneric {
  
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  
  static {
    CSS.ensureInjected();
  }
  
  /**
   * The raw set of forbidden characters, which the invalidTenantName message also embeds so the
   * error text lists exactly these.
   */
  private static final String INVALID_TENANT_CHARS = "#\\,@:=/";
  /**
   * The backslash is doubled so that it stays a literal backslash inside the character class
   * instead of escaping the next character; test matches anywhere in the name, so "sales:eu" fails
   * because of the ':'.
   */
  private static final RegExp INVALID_TENANT_NAME =
      RegExp.compile("[" + INVALID_TENANT_CHARS.replace("\\", "\\\\") + "]+");

  private static final int FIRST_COLUMN_WIDTH = 120;
  private static final int LABEL_WIDGET_WIDTH = 152;

  /**
   * Create mode publishes a full CreateTenantRequest here, while rename mode publishes only a
   * TenantConfig on the update observable.
   */
  private final Observable<CreateTenantRequest> createConfigObservable =
      Observable.createObservable();
  private final Observable<TenantConfig> updateConfigObservable =
      Observable.createObservable();
  private TenantSuggestionBox tenantNameInputField;

  /**
   * Stays null until setTenant is called, and again after setTenant(null); saveConfig then starts
   * from an empty builder.
   */
  private TenantConfig tenantConfig;
  private TenantResolver tenantResolver;
  private OperationTypeTenantDomain operationType;
  private Button saveButton;
  private LabelScopeEditPanel labelScopeEditPanel;

  public TenantConfigurationDialogBox(OperationTypeTenantDomain operationType,
      TenantResolver tenantResolver) {
    super();
    this.operationType = operationType;
    this.tenantResolver = tenantResolver;
    // Kept as a field so setTenant can enable or disable saving.
    saveButton = super.getConfirmButton();
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    // Any other operation type keeps the base dialog's default title and button text and is
    // rejected later in saveConfig.
    if (operationType == OperationTypeTenantDomain.ADD_TENANT) {
      super.setText(MESSAGES.titlePanelAddNewConfig());
      super.getConfirmButton().setText(SharedMessages.MESSAGES.create());
    } else if (operationType == OperationTypeTenantDomain.RENAME_TENANT) {
      super.setText(MESSAGES.titlePanelLabelEditDomain());
      super.getConfirmButton().setText(MESSAGES.rename());
    }
    // Must run before the deferred command below, which dereferences the field this creates.
    renderDialog();
    // Focus is requested only after the current event has finished, not during construction.
    Scheduler.get().scheduleDeferred(
        new ScheduledCommand() {
          @Override
          public void execute() {
            tenantNameInputField.setFocus(true);
          }
        });
  }

  public HandlerRegistration addCreateConfigObserver(Observer<CreateTenantRequest> observer) {
    return createConfigObservable.registerObserver(observer);
  }
  
  public HandlerRegistration addUpdateConfigObserver(Observer<TenantConfig> observer) {
    return updateConfigObservable.registerObserver(observer);
  }

  /**
   * A null config means the tenant's configuration could not be loaded. Save is then disabled
   * until a config arrives. Only a non-add dialog with a non-empty name fills in the field.
   */
  public void setTenant(@Nullable TenantConfig tenantConfig) {
    this.tenantConfig = tenantConfig;
    // Passing null clears any earlier error once a config is available.
    setErrorMessage(tenantConfig == null ? MESSAGES.invalidConfig() : null);
    saveButton.setEnabled(tenantConfig != null);
    // A rename dialog given a config with an empty name leaves the field as it is; otherwise the
    // name is shown in the form Tools builds from the name and the tenant id.
    if (operationType != OperationTypeTenantDomain.ADD_TENANT && tenantConfig != null
        && !tenantConfig.getName().equals("")) {
      tenantNameInputField.setText(Tools.convertTenantNameToHumanReadable(
          tenantConfig.getName(),
          tenantConfig.getTenantId()));
    }
  }

  /**
   * Has no effect in rename mode, where the label panel is never created.
   */
  public void setLabelsFromPolicies(Set<String> policyLabelNames) {
    if (labelScopeEditPanel != null) {
      labelScopeEditPanel.setLabelsFromPolicies(policyLabelNames);
    }
  }

  @Override
  protected void processYesClick() {
    saveConfig();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int eventKeyCode) {
    // the label panel only exists when creating a tenant
    return labelScopeEditPanel != null && labelScopeEditPanel.isKeyEventConsumer(eventKeyCode);
  }

  private void renderDialog() {
    tenantNameInputField = new TenantSuggestionBox(InputType.NAME);
    // Suggestions come from the tenant ids the resolver currently knows.
    tenantNameInputField.setOracle(tenantResolver.getTenantIds(), tenantResolver);
    tenantNameInputField.addStyleName(APPStyle.getCss().inputField());
    tenantNameInputField.addStyleName(CSS.dialogBoxWidth());
    addDialogEntry(MESSAGES.domainName(), tenantNameInputField, FIRST_COLUMN_WIDTH);

    if (operationType == OperationTypeTenantDomain.ADD_TENANT) {
      labelScopeEditPanel = new LabelScopeEditPanel(Label.EntityType.TENANT, null, LABEL_WIDGET_WIDTH);
      // The dialog is re-centred whenever a label entry is added or removed, since that changes
      // its size.
      labelScopeEditPanel.addRemoveAddEntryObserver(new Observer<Void>() {
        @Override
        public void update(Void value) {
          showCentered();
        }
      });
      addDialogEntry(SharedMessages.MESSAGES.labelNames(), labelScopeEditPanel,
          FIRST_COLUMN_WIDTH);
    }
  }

  /**
   * Clears the previous error, then checks in order and stops at the first failure, which sets a
   * message and usually refocuses the name field. Modes other than add and rename pass unchecked
   * and are rejected in saveConfig.
   */
  private boolean isValid() {
    super.setErrorMessage("");
    TenantPair tenantPair = tenantNameInputField.getValueAsTenantPair();
    if (operationType == OperationTypeTenantDomain.ADD_TENANT) {
      // check tenant name
      if (tenantPair == null) {
        setErrorMessage(MESSAGES.missingTenantName());
        tenantNameInputField.setFocus(true);
        return false;
      }
      if (INVALID_TENANT_NAME.test(tenantPair.getTenantName())) {
        setErrorMessage(MESSAGES.invalidTenantName());
        tenantNameInputField.setFocus(true);
        return false;
      }
      // Non-null here because renderDialog creates the panel in create mode.
      ValidationResult labelScopeValidity = labelScopeEditPanel.validateAndGetMessage();
      if (!labelScopeValidity.isValid()) {
        super.setErrorMessage(labelScopeValidity.getInvalidMessage());
        return false;
      }
    } else if (operationType == OperationTypeTenantDomain.RENAME_TENANT) {
      if (tenantPair == null) {
        setErrorMessage(MESSAGES.missingTenantName());
        tenantNameInputField.setFocus(true);
        return false;
      }
      if (INVALID_TENANT_NAME.test(tenantPair.getTenantName())) {
        setErrorMessage(MESSAGES.invalidTenantName());
        tenantNameInputField.setFocus(true);
        return false;
      }
    }
    return true;
  }

  private void saveConfig() {
    if (!isValid()) {
      return;
    }
    // Starting from the loaded config keeps all its other fields and overrides only what the user
    // entered.
    final Builder oldTenantConfigBuilder =
        tenantConfig != null ? tenantConfig.toBuilder() : new Builder();

    final TenantPair tenantPair = tenantNameInputField.getValueAsTenantPair();
    if (tenantPair != null) {    
      oldTenantConfigBuilder.name(tenantPair.getTenantName());
      // Only an empty tenant id is written explicitly. A null or non-empty id from the field
      // leaves the builder's id unchanged, so renaming keeps the original id unless the pair
      // carries "".
      if (tenantPair.getTenantId() != null && tenantPair.getTenantId().equals("")) {
        oldTenantConfigBuilder.tenantId("");
      }
    }
    if (operationType == OperationTypeTenantDomain.ADD_TENANT) {
      final CreateTenantRequest.Builder createRequestBuilder =
          new CreateTenantRequest.Builder();
      createRequestBuilder.tenant(oldTenantConfigBuilder.build());
      // Labels are attached only when at least one was entered.
      List<Label> labels = labelScopeEditPanel.getLabels();
      if (!labels.isEmpty()) {
        createRequestBuilder.addAllLabels(labels);
      }
      createConfigObservable.notifyObservers(createRequestBuilder.build());
    } else if (operationType == OperationTypeTenantDomain.RENAME_TENANT) {
      updateConfigObservable.notifyObservers(oldTenantConfigBuilder.build());
    } else {
      // isValid returns true for unsupported modes, so this is where they are stopped.
      throw new IllegalStateException("Unsupported operation: " + operationType);
    }
    // Reached only after a successful publish; a validation failure leaves the dialog open with
    // its error.
    hide();
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Create Tenant")
    @Description("Title for the dialog box")
    String titlePanelAddNewConfig();

    @DefaultMessage("Rename Tenant")
    @Description("Title for the dialog box")
    String titlePanelLabelEditDomain();

    @DefaultMessage("Tenant name")
    @Description("Item label")
    String domainName();

    @DefaultMessage("Enter tenant name.")
    @Description("Error message appearing when tenant name field is empty")
    String missingTenantName();

    /**
     * The forbidden-character constant is concatenated in, so this message always matches the
     * regex.
     */
    @DefaultMessage("Invalid tenant name. It must not contain characters \"" + INVALID_TENANT_CHARS
        + "\"")
    @Description("Error message appearing when invalid characters are used")
    String invalidTenantName();
    
    /**
     * The doubled apostrophe is message-format escaping for a single quote.
     */
    @DefaultMessage("Couldn''t receive configuration for current tenant")
    @Description("Error message")
    String invalidConfig();
    
    @DefaultMessage("Rename")
    @Description("Button text")
    String rename();
  }

  public interface Resources extends ClientBundle {
    @Source("css/AddTenantDomainConfigurationDialogBox.css")
    TenantConfigurationDialogBox.Resources.Css css();

    interface Css extends CssResource {
      String errorMessage();
      String dialogBoxWidth();
    }
  }

}
