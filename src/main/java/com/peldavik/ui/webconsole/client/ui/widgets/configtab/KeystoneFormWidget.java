/*
 * Builds a form for a Keystone server's hostname, port, admin user ID, project ID and admin
 * password, laid out as rows of a FlexTableExtended inside a FlowPanel. Each field made by
 * createField or createIntField gets a key-up handler that restarts one shared Timer, so bursts of
 * typing are debounced. Only after 300 ms without a key-up does the timer fire and notify every
 * observer registered through addTypedInFieldObserver. Callers read values through the getters and
 * can place extra widgets with addCustomField.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.IntegerBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;

/**
 * Widget to add Keystone server
 *
 */

public class KeystoneFormWidget extends Composite {
  private static final WidgetMessages MESSAGES =
      GWT.create(WidgetMessages.class);
  private static final Resources RES =
      GWT.create(Resources.class);
  public static final Resources.Css CSS = RES.css();
  static {
    // Running this in the static initializer injects the stylesheet once, when the class loads,
    // before any constructor applies its class names.
    CSS.ensureInjected();
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Keystone settings")
    @Description("Label for Keystone settings.")
    String keystoneSettings();

    @DefaultMessage("Hostname")
    @Description("Label for hostname item.")
    String hostname();

    @DefaultMessage("Port")
    @Description("Label for port item.")
    String port();

    @DefaultMessage("Admin UID")
    @Description("Label for admin userID item.")
    String adminUserId();

    @DefaultMessage("Project UID")
    @Description("Label for admin projectID item.")
    String adminProject();

    @DefaultMessage("Admin password")
    @Description("Label for admin password item.")
    String adminPassword();
  }

  public interface Resources extends ClientBundle {
    @Source("css/KeystoneFormWidget.css")
    Css css();

    interface Css extends CssResource {
      String keystonePortField();
      String field();
      String itemLabel();
    }
  }

  /**
   * This is the quiet period after the last key-up before observers are told. Each new key-up
   * restarts it, so typing "abc" quickly fires a single notification 300 ms after the "c".
   */
  private static final int ENTRY_DELAY_IN_MS = 300;

  /**
   * Carries no payload: observers receive null and must read the fields themselves to see what
   * changed.
   */
  private Observable<Void> typedInFieldObservable = Observable.createObservable();

  /**
   * Shared by every field's key-up handler. It is assigned at the end of the constructor, after
   * the fields exist, because the handlers read this field only when a key is released.
   */
  private Timer timerKeystoneField;

  private TextBox hostnameField;
  private IntegerBoxExtended portField;
  private TextBox adminUserIdField;
  private TextBox adminProjectField;
  private TextBox adminPasswordField;

  private FlexTableExtended table;

  public KeystoneFormWidget() {
    FlowPanel basePanel = new FlowPanel();

    table = new FlexTableExtended(0);
    int hostNameRow = table.getRowCount();
    // The first row holds a nested table so that hostname and port sit side by side in one row
    // instead of taking a row each.
    FlexTableExtended tableHostName = new FlexTableExtended(0);
    table.setWidget(hostNameRow, 0, tableHostName);

    this.hostnameField = createField(false);
    this.portField = createIntField();
    portField.addStyleName(CSS.keystonePortField());
    tableHostName.setWidget(0, 0, new ConfigEntry(MESSAGES.hostname(), hostnameField, 0));
    tableHostName.setWidget(0, 1, new ConfigEntry(MESSAGES.port(), portField, 0));
    // Padding goes only on the port cell (row 0, column 1) to space it from the hostname column.
    Style style = tableHostName.getCellFormatter().getElement(0, 1).getStyle();
    style.setPaddingLeft(
        APPStyle.getCss().marginBetweenConfigEntryColumns(),
        Style.Unit.PX);

    // Each later entry takes the row index just past the rows already present, so the order of
    // these blocks is the order on screen. Because they follow the hostname row, they get the row
    // spacing in addConfigEntry.
    int row = table.getRowCount();
    this.adminUserIdField = createField(false);
    addConfigEntry(row, MESSAGES.adminUserId(), adminUserIdField);

    row = table.getRowCount();
    this.adminProjectField = createField(false);
    addConfigEntry(row, MESSAGES.adminProject(), adminProjectField);

    row = table.getRowCount();
    // Passing true yields the password box variant; the other three text fields are plain TextBox
    // instances.
    this.adminPasswordField = createField(true);
    addConfigEntry(row, MESSAGES.adminPassword(), adminPasswordField);

    basePanel.add(table);
    initWidget(basePanel);

    this.timerKeystoneField = new Timer() {
      @Override
      public void run() {
        // Runs once per quiet period rather than once per key, and passes null as the payload.
        typedInFieldObservable.notifyObservers(null);
      }
    };
  }

  /**
   * The returned registration lets the caller remove the observer again.
   */
  public HandlerRegistration addTypedInFieldObserver(Observer<Void> observer) {
    return typedInFieldObservable.registerObserver(observer);
  }

  /**
   * Every field made here, including ones a caller builds for addCustomField, feeds the same
   * debounce timer. The password flag selects PasswordTextBoxSecuredWithFocus; otherwise a plain
   * TextBox is used.
   */
  public TextBox createField(boolean password) {
    TextBox field = null;
    if (password) {
      field = new PasswordTextBoxSecuredWithFocus();
    } else {
      field = new TextBox();
    }
    field.addStyleName(APPStyle.getCss().inputField());
    field.addStyleName(CSS.field());
    field.addKeyUpHandler(
        new KeyUpHandler() {
          @Override
          public void onKeyUp(KeyUpEvent event) {
            // Cancel followed by schedule restarts the countdown. For example, key-ups at 0, 200
            // and 400 ms produce one notification, at 700 ms.
            timerKeystoneField.cancel();
            timerKeystoneField.schedule(ENTRY_DELAY_IN_MS);
          }
        });
    return field;
  }

  /**
   * Uses the same styling and debounce wiring as createField, but returns the integer box used for
   * the port.
   */
  public IntegerBoxExtended createIntField() {
    IntegerBoxExtended field = new IntegerBoxExtended();
    field.addStyleName(APPStyle.getCss().inputField());
    field.addStyleName(CSS.field());
    field.addKeyUpHandler(
        new KeyUpHandler() {
          @Override
          public void onKeyUp(KeyUpEvent event) {
            timerKeystoneField.cancel();
            timerKeystoneField.schedule(ENTRY_DELAY_IN_MS);
          }
        });
    return field;
  }

  private void addConfigEntry(int row, String label, Widget field) {
    double topMarginLabel = 0;
    // Row 0 gets no top margin, so the form starts flush. Later rows are spaced by
    // marginBetweenConfigEntryRows, which is passed as the third ConfigEntry argument.
    if (row > 0) {
      topMarginLabel = APPStyle.getCss().marginBetweenConfigEntryRows();
    }
    table.setWidget(row, 0, new ConfigEntry(label, field, topMarginLabel));
  }

  /**
   * Puts a caller-supplied widget into column 0 of the given row. Unlike addConfigEntry, it adds
   * no label, and it applies the row spacing as a top margin on the widget's own element. Passing
   * an index that is already in use puts the widget into that row's first cell, so to append below
   * the fields pass getRowCount().
   */
  public void addCustomField(int row, Widget field) {
    if (row > 0) {
      field.getElement().getStyle().setMarginTop(
          APPStyle.getCss().marginBetweenConfigEntryRows(),
          Style.Unit.PX);
    }
    table.setWidget(row, 0, field);
  }

  public TextBox getHostnameField() {
    return hostnameField;
  }

  public IntegerBoxExtended getPortField() {
    return portField;
  }

  public TextBox getAdminUserIdField() {
    return adminUserIdField;
  }

  public TextBox getAdminProjectField() {
    return adminProjectField;
  }

  public TextBox getAdminPasswordField() {
    return adminPasswordField;
  }

  /**
   * Gives the index at which addCustomField would append a new row.
   */
  public int getRowCount() {
    return table.getRowCount();
  }
}
