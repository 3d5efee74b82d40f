/*
 * Base for modal dialogs that edit one part of a certificate's subject through a list box of
 * string items. The constructor builds a panel and a table, lets the subclass add its settings
 * rows through addSettingsBlock, then appends an error row and a Save/Cancel row, shows the dialog
 * and calls setData when a record exists. Subclasses build the list box, fill it through setData
 * and, on Save or Enter, turn it into a SetCertificateSubjectRequest in processOnConfirmation.
 * That request goes to observers registered with addUpdateSubjectObserver. The protected helpers
 * keep the list box free of duplicates and show a placeholder when it is empty.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxCustom;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSubject;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;

import java.util.HashSet;
import java.util.List;

/**
 * Generic dialog box for setting up certificate subject settings.
 */
@Deprecated
public abstract class GenericSetupCertificateDialogBox extends DialogBoxCustom {
    // l10n stuff
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Save")
        @Description("Button label")
        String save();

        @DefaultMessage("Cancel")
        @Description("Button label")
        String cancel();

        @DefaultMessage("Selection is empty. Please select items first.")
        @Description("Button tooltip")
        String emptySelection();

        @DefaultMessage("Nothing to remove")
        @Description("Button tooltip")
        String nothingToRemove();

        @DefaultMessage("Non existing certificate. No changes possible.")
        @Description("Error message")
        String illegalCertificate();
    }

    // client bundle stuff
    private static final Resources RES = GWT.create(Resources.class);
    /**
     * Shared with subclasses, which style their own buttons and list boxes with it; the static
     * block below injects it once when the class loads.
     */
    protected final static Resources.Css CSS = RES.css();
    public static interface Resources extends ClientBundle {
        @Source("css/GenericSetupCertificateDialogBox.css")
        public Css css();

        public interface Css extends CssResource {
            String dialogBoxPanel();
            String table();

            String errorMessage();

            String message();
            String dialogBoxWidth();
            String smallButton();
            String buttonCustomColor();
        }
    };

    static {
        CSS.ensureInjected();
    }

    /**
     * Subclasses publish the finished request here from processOnConfirmation; callers subscribe
     * through addUpdateSubjectObserver.
     */
    protected final Observable<SetCertificateSubjectRequest> updateSubjectObservable = Observable.createObservable();

    protected VerticalPanel dialogBoxPanel;
    protected HTML message = new HTML();
    protected HTML errorMessage;
    protected FlexTable table;

    /**
     * Not created here: the subclass's addSettingsBlock must assign it, because every list helper
     * below reads or rebuilds it.
     */
    protected ListBox itemListBox;
    /**
     * Created by addButtonPanel during the constructor; Enter handling and setSaveButtonEnabled
     * depend on it existing.
     */
    private Button confirmDialogButton;

    /**
     * Create a new DialogBox with given text.
     *
     * @param certRecord
     *            certificate record whose subject is edited
     * @param dialogTitle
     *            title of confirmation dialog box
     */
    public GenericSetupCertificateDialogBox(CertificateRecord certRecord, final String dialogTitle) {
        dialogBoxPanel = new VerticalPanel();

        // message
        message.addStyleName(CSS.message());
        dialogBoxPanel.add(message);
        dialogBoxPanel.addStyleName(CSS.dialogBoxPanel());

        // table
        table = new FlexTable();
        table.addStyleName(CSS.table());
        dialogBoxPanel.add(table);

        errorMessage = new HTML();
        errorMessage.addStyleName(CSS.errorMessage());

        // Runs the subclass hook addSettingsBlock while still inside this constructor, before the
        // subclass's own field initializers run, so a subclass field assigned in a hook must have
        // no initializer or it would be overwritten afterwards.
        renderDialogBox();
        setWidget(dialogBoxPanel);

        super.setText(dialogTitle);
        super.setGlassEnabled(true);
        super.setAnimationEnabled(false);
        super.showCentered();

        // A null record shows an error and disables Save, so neither the button nor Enter can
        // reach processOnConfirmation; otherwise setData gets the subject and the record's
        // fingerprint, the latter as its serialNumber argument.
        if (certRecord == null) {
            errorMessage.setText(MESSAGES.illegalCertificate());
            confirmDialogButton.setEnabled(false);
        } else {
            setData(certRecord.getSubject(), certRecord.getFingerprint());
        }
    }

    public GenericSetupCertificateDialogBox(CertificateRecord certRecord) {
        this(certRecord, "");
    }

    /**
     * The returned registration removes this observer again.
     */
    public HandlerRegistration addUpdateSubjectObserver(Observer<SetCertificateSubjectRequest> observer) {
        return updateSubjectObservable.registerObserver(observer);
    }

    @Override
    protected void onPreviewNativeEvent(Event.NativePreviewEvent preview) {
        // Enter confirms only while Save is enabled, matching the button; the event is then still
        // passed to the base class so its own handling runs too.
        if (!preview.isCanceled() && preview.getTypeInt() == Event.ONKEYDOWN && preview.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER
                && confirmDialogButton.isEnabled()) {
            processOnConfirmation();
        }
        super.onPreviewNativeEvent(preview);
    }

    /**
     * Overridden to do nothing.
     */
    @Override
    protected void afterTheBrowserEventLoop() {
    }

    /**
     * No widget of the dialog takes Enter or Escape for itself.
     */
    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        return false;
    }

    /**
     * Called at most once, from the constructor after rendering, and only for a non-null record;
     * the subject passed in may still be null.
     */
    protected abstract void setData(CertificateSubject certificateSubject, String serialNumber);

    protected abstract void processOnConfirmation();

    protected abstract void addSettingsBlock();

    protected abstract String getEmptyListBoxMessage();

    /**
     * Row order is fixed: the subclass rows come first, then the error row, then the buttons, each
     * placed at the current row count.
     */
    private void renderDialogBox() {
        addSettingsBlock();
        addErrorMessagePanel(getNextRowIndex(table));
        addButtonPanel(getNextRowIndex(table));
    }

    private void addErrorMessagePanel(int nextRowIndex) {
        table.setWidget(nextRowIndex, 1, errorMessage);
    }

    private void addButtonPanel(int nextRow) {
        HorizontalPanel panel = new HorizontalPanel();
        // confirm dialog button
        confirmDialogButton = new Button(MESSAGES.save());
        confirmDialogButton.addStyleName(APPStyle.getCss().primaryButton());

        // cancel dialog box button
        Button cancelDialogButton = new Button(MESSAGES.cancel());
        cancelDialogButton.addStyleName(APPStyle.getCss().primaryButton());
        cancelDialogButton.addStyleName(APPStyle.getCss().secondaryButton());

        // add handlers
        confirmDialogButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                processOnConfirmation();
            }
        });

        cancelDialogButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                hide();
            }
        });

        panel.add(confirmDialogButton);
        panel.add(cancelDialogButton);
        table.setWidget(nextRow, 1, panel);

    }

    /**
     * The row count is the index just past the last used row, e.g. rows 0 and 1 in use give 2, and
     * an empty table gives 0.
     */
    protected static int getNextRowIndex(FlexTable table) {
        return table.getRowCount();
    }

    protected void deleteSelectedItemsFromItemListBox(List<String> valuesSelectedFromItemListBox) {
        List<String> values = Tools.getListBoxValues(itemListBox, true /*deleteEmpty*/);
        // With no values there is nothing to remove; with values but no selection the
        // empty-selection error shows; otherwise the selected values are removed by value and the
        // list rebuilt, e.g. A, B, C minus B leaves A and C, and removing every item brings back
        // the placeholder.
        if (values != null && !values.isEmpty()) {
            if (valuesSelectedFromItemListBox == null || valuesSelectedFromItemListBox.isEmpty()) {
                errorMessage.setText(MESSAGES.emptySelection());
                return;
            }
            values.removeAll(valuesSelectedFromItemListBox);
            updateItemListBox(values);
        } else {
            errorMessage.setText(MESSAGES.nothingToRemove());
        }
    }

    protected void updateItemListBox(List<String> items) {
        itemListBox.clear();
        // An empty list gets a single placeholder row whose value is an empty string.
        if (items == null || items.isEmpty()) {
            itemListBox.addItem(getEmptyListBoxMessage(), "");
        } else {
            // Duplicates collapse through the set, e.g. A, B, A gives two rows; rows follow the
            // set's iteration order, not the input order.
            HashSet<String> itemsSet = Sets.newHashSet(items);
            for (String itemString : itemsSet) {
                itemListBox.addItem(itemString, itemString);
            }
        }
    }

    protected void addItemToListBox(String newItem) {
        // Rebuilds the whole list from its current values plus the new one, so adding an item
        // already present adds no row; if the values can't be read, nothing changes.
        List<String> values = Tools.getListBoxValues(itemListBox, true /*deleteEmpty*/);
        if (values != null) {
            values.add(newItem);
            updateItemListBox(values);
        }
    }

    /**
     * Disabling Save also blocks confirmation by Enter, since onPreviewNativeEvent checks the same
     * button.
     */
    protected void setSaveButtonEnabled(boolean saveEnabled) {
        confirmDialogButton.setEnabled(saveEnabled);
    }
}
