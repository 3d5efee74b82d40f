/*
 * Collects a comma-separated list of remote registry addresses and a volume chosen from the
 * volumes those registries offer. Each edit of the registry field restarts a 1.5-second timer.
 * When the timer fires, the parsed address list goes to request observers, and the volumes come
 * back through setRemoteVolumes together with the list they were fetched for. setRemoteVolumes
 * ignores replies whose list no longer matches the current field text, so a slow reply for earlier
 * input cannot fill the volume box. validate checks, in order, that there is at least one
 * registry, that a volume was entered, and that it resolves to a volume UUID, and focuses the
 * first field that fails.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.VolumeSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEventHandler;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Entry widget for remote registry addresses and a volume on those registries */
public class RemoteRegistryWidget extends Composite {
  public interface WidgetMessages extends Messages {
    /** Label for item */
    @Description("Label for item")
    @DefaultMessage("Remote registry")
    String remoteServerLabel();

    /** Label for item */
    @Description("Label for item")
    @DefaultMessage("Remote volume")
    String remoteVolumeLabel();

    /** Error message */
    @Description("Error message")
    @DefaultMessage("Remote server address is missing")
    String remoteServerMissing();

    /** Error message */
    @Description("Error message")
    @DefaultMessage("Remote volume entry is missing")
    String remoteVolumeMissing();

    /** Status message */
    @Description("Status message")
    @DefaultMessage("Unknown remote volume")
    String unknownRemoteVolume();

    /** Status message */
    @Description("Status message")
    @DefaultMessage("Trying to connect to remote servers...")
    String tryingToConnect();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * 1000 ms + 500 ms = 1500 ms of quiet typing before remote volumes are requested.
   */
  private static final int REMOTE_TARGET_CHANGE_DELAY_MS = (int) TimeUnit.SECONDS.toMillis(1) +
      (int) TimeUnit.MILLISECONDS.toMillis(500);

  /**
   * Emits the parsed registry list; the list is empty once the field has been cleared.
   */
  private final Observable<List<String>> requestRemoteVolumesObservable =
      Observable.createObservable();

  private VerticalPanel container = new VerticalPanel();
  private TextBoxWithEvent remoteRegistryField;
  private VolumeSuggestionBox remoteVolumeField;

  /**
   * The registry entry must be built first, because addRemoteVolumeEntry reads remoteRegistryField
   * to set the volume box's initial enabled state and would hit a null field otherwise.
   */
  public RemoteRegistryWidget(int labelWidth, int fieldWidth, String serverHelp) {
    addRemoteServersEntry(labelWidth, fieldWidth, serverHelp);
    addRemoteVolumeEntry(labelWidth, fieldWidth);
    initWidget(container);
  }

  public HandlerRegistration addRequestRemoteVolumesObserver(Observer<List<String>> observer) {
    return requestRemoteVolumesObservable.registerObserver(observer);
  }

  /**
   * Compares hash codes of the current field's list and the list the reply was fetched for. With
   * field "a, b", a reply for [a, b] is applied and a reply for [a] is dropped. A null list counts
   * as 0, while an empty list hashes to 1 under the List contract.
   */
  public void setRemoteVolumes(List<VolumeMappingInfo> volumes, List<String> remoteRegistryList) {
    // Check if there has been a change of remote registry meanwhile
    List<String> old = getRemoteRegistries();
    int oldHashCode = old.hashCode();
    int newHashCode = (remoteRegistryList == null) ? 0 : remoteRegistryList.hashCode();
    if (oldHashCode != newHashCode) {
      // Indeed something has changed, so don't import volumes
      // since they could belong to a previously entered remote registry
      return;
    }

    // A null or empty volume list disables the volume box but leaves its text and suggestions as
    // they were.
    if (volumes == null) {
      remoteVolumeField.setEnabled(false);
    } else if (volumes.isEmpty()) {
      remoteVolumeField.setEnabled(false);
    } else {
      remoteVolumeField.setOracle(volumes);
      // When exactly one suggestion exists, it is filled in so the user need not pick it.
      remoteVolumeField.presetValueIfOnlyOneSuggestion();
      remoteVolumeField.setEnabled(true);
      remoteVolumeField.setFocus(true);
    }
  }

  /**
   * Splits on commas, trims, and drops empty parts, so " a, ,b ,," gives [a, b] and an empty field
   * gives an empty list. A new list is built on every call.
   */
  public List<String> getRemoteRegistries() {
    return Lists.newArrayList(Splitter.on(",").trimResults().omitEmptyStrings()
        .split(remoteRegistryField.getText()));
  }

  public String getValueAsVolumeUuid() {
    return remoteVolumeField.getValueAsVolumeUuid();
  }

  public ValidationResult validate() {
    if (getRemoteRegistries().isEmpty()) {
      remoteRegistryField.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.remoteServerMissing());
    }
    if (Strings.isNullOrEmpty(remoteVolumeField.getText())) {
      remoteVolumeField.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.remoteVolumeMissing());
    }
    // Text that matches no known volume yields no UUID and is reported as an unknown remote
    // volume.
    if (Strings.isNullOrEmpty(remoteVolumeField.getValueAsVolumeUuid())) {
      remoteVolumeField.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.unknownRemoteVolume());
    }

    return ValidationResult.createValid();
  }


  /**
   * Builds HTML with a spinner, two non-breaking spaces and the "trying to connect" text, returned
   * as a plain string.
   */
  public static String createSpinnerMessage() {
    return new SafeHtmlBuilder()
        .append(SharedIcons.SPINNER).appendHtmlConstant("&nbsp&nbsp")
        .appendHtmlConstant(MESSAGES.tryingToConnect()).toSafeHtml().asString();
  }

  private void addRemoteServersEntry(int labelWidth, int fieldWidth, String serverHelp) {
    FlexTableExtended table = new FlexTableExtended(0);

    remoteRegistryField = new TextBoxWithEvent();
    remoteRegistryField.addStyleName(APPStyle.getCss().inputField());
    remoteRegistryField.getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);
    remoteRegistryField.getElement()
        .setPropertyString("placeholder", SharedMessages.MESSAGES.remoteHostsFieldPlaceholder());

    // discard older request if a new target change is made before a timeout
    final Timer timer = new Timer() {
      @Override
      public void run() {
        // Check if there are remote registries
        List<String> remoteRegistryList = getRemoteRegistries();
        // With no registries left, the volume box is disabled and cleared so it holds no volume
        // from the old registries. Observers are still notified, with the empty list.
        if (remoteRegistryList.isEmpty()) {
          // Disable remote volume entry (clear remote volume suggestion box)
          // Since no remote host specified anymore
          remoteVolumeField.setEnabled(false);
          remoteVolumeField.setText("");
        }

        requestRemoteVolumesObservable.notifyObservers(remoteRegistryList);
      }
    };
    // GWT's Timer.schedule cancels a pending run, so only the last edit within 1.5 seconds
    // triggers a request.
    remoteRegistryField.addTextChangeEventHandler(new TextChangeEventHandler() {
      @Override
      public void onTextChange(TextChangeEvent event) {
        // Start new timer
        timer.schedule(REMOTE_TARGET_CHANGE_DELAY_MS);
      }
    });
    table.setWidget(0, 0, remoteRegistryField);

    // The help text is placed as HTML in row 1, under the registry field.
    HTML help = new HTML(serverHelp);
    help.addStyleName(APPStyle.getCss().label12_16_M_g());
    table.setWidget(1, 0, help);

    DialogBoxEntry remoteServersEntry = new DialogBoxEntry(MESSAGES.remoteServerLabel(), table,
        labelWidth);
    container.add(remoteServersEntry);
  }

  private void addRemoteVolumeEntry(int labelWidth, int fieldWidth) {
    // The volume box starts enabled only if the registry field already has text, which it normally
    // does not when the widget is first built.
    remoteVolumeField = new VolumeSuggestionBox(VolumeSuggestionBox.InputType.NAME);
    remoteVolumeField.addStyleName(APPStyle.getCss().inputField());
    remoteVolumeField.getValueBox().getElement().getStyle().setWidth(fieldWidth, Style.Unit.PX);

    // Enabled if there are already remote registry addresses specified
    remoteVolumeField.setEnabled(!Strings.isNullOrEmpty(remoteRegistryField.getText()));

    DialogBoxEntry remoteVolumeEntry = new DialogBoxEntry(MESSAGES.remoteVolumeLabel(),
        remoteVolumeField,
        labelWidth);
    container.add(remoteVolumeEntry);
  }

  /**
   * Reflects the enabled state that setRemoteVolumes and the debounce timer set on the volume box.
   */
  public boolean isRemoteVolumeEnabled() {
    return remoteVolumeField.isEnabled();
  }

  /**
   * Reports whether the volume suggestion box handles this key code itself.
   */
  public boolean isKeyEventConsumer(int keyCode) {
    return remoteVolumeField.isKeyEventConsumer(keyCode);
  }
}
