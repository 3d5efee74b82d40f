/*
 * Shows a confirmation dialog for one of four certificate signing request actions and reports the
 * user's decision to registered observers. The constructor stores the operation type and CSR list,
 * then renderDialogBox builds only the widgets that mode needs: a description area for import, a
 * list of CSR ids for approve and reject, or service-type and host editors for edit-and-approve.
 * Clicking confirm runs processOnConfirmation, which checks the input, publishes either a new
 * CertificateSigningRequest or a list of DecideCsrRequest objects, and then hides the dialog. When
 * a check fails, an error is shown and the dialog stays open. In edit mode the add and remove
 * buttons rebuild the list boxes through updateItemListBox, then call handleChanges to enable or
 * disable the confirm button.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.certificates.menu.CsrActionKeys;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithFocus;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSigningRequest;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSubject;
import com.peldavik.ui.webconsole.shared.certificates.DecideCsrRequest;

import java.util.HashSet;
import java.util.List;

/**
 * The operation type is fixed at construction, so one instance serves exactly one action.
 */
public class CsrDialogBox extends ConfirmationDialogBoxGeneric  {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final CsrDialogBox.Resources RES = GWT.create(CsrDialogBox.Resources.class);
    /**
     * Class names used by the addStyleName calls below come from this CssResource.
     */
    private static final CsrDialogBox.Resources.Css CSS = RES.css();
    /**
     * Label column width passed to every labelled addDialogEntry call, so the rows line up.
     */
    private static final int FIRST_COLUMN_WIDTH_PX = 180;
    /**
     * Fired from processOnConfirmation with the request built in import mode.
     */
    private Observable<CertificateSigningRequest> importCsrObservable = Observable.createObservable();
    /**
     * Fired in approve, reject and edit-and-approve modes with one request per decided CSR.
     */
    private Observable<List<DecideCsrRequest>> decideCsrObservable = Observable.createObservable();
    /**
     * Chooses both the widgets built in renderDialogBox and the branch taken on confirm.
     */
    private CsrActionKeys.OperationTypeCsr operationType;
    /**
     * Approve and reject read every element, edit-and-approve reads only the first, and import
     * ignores it.
     */
    private List<CertificateSigningRequest> csrList;

    // CSR subject UI
    private ListBox serviceTypeListBox;
    /**
     * These subject widgets exist only in edit-and-approve mode and stay null otherwise, which is
     * why updateItemListBox returns early on a null list box.
     */
    private ListBox addServiceTypeListBox;
    private ListBox hostListBox;
    private Button addHostButton;
    private TextBox hostField;

    // set CSR properties to import
    private TextAreaWithFocus csrDescriptionField;

    static {
        // Injecting once in the static block puts the stylesheet into the page before any instance
        // applies its classes.
        CSS.ensureInjected();
    }

    /**
     * The fields are assigned before rendering because addCsrListBlock iterates csrList. setData
     * runs last because it fills list boxes that renderDialogBox creates.
     */
    public CsrDialogBox(CsrActionKeys.OperationTypeCsr operationType, List<CertificateSigningRequest> csrList) {
        super();
        this.operationType = operationType;
        this.csrList = csrList;
        super.setText(setDialogTitle(operationType));
        renderDialogBox(operationType);
        setData(csrList);
    }

    /**
     * The returned registration lets the caller detach the observer later.
     */
    public HandlerRegistration addImportCsrObserver(Observer<CertificateSigningRequest> observer) {
        return importCsrObservable.registerObserver(observer);
    }

    public HandlerRegistration addDecideCsrObserver(Observer<List<DecideCsrRequest>> observer) {
        return decideCsrObservable.registerObserver(observer);
    }

    @Override
    protected void processYesClick() {
        // The dialog is hidden only if the mode's checks pass, so errors keep it open for
        // correction.
        processOnConfirmation();
    }

    @Override
    protected void processNoClick() {
        // Cancelling closes the dialog without notifying any observer.
        hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        // Lets key events such as Enter reach the description field rather than triggering the
        // dialog buttons. csrDescriptionField is set only in import mode; other modes have no
        // consumer.
        return csrDescriptionField != null && csrDescriptionField.isKeyEventConsumer(keyCode);
    }

    private void renderDialogBox(CsrActionKeys.OperationTypeCsr op) {
        super.setDialogBoxMaxWidthInPx(470);
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().setStyleName(APPStyle.getCss().secondaryButton(), true);

        // Each case sets the notice text, adds the mode's widgets and relabels the confirm button.
        switch (op) {
            case IMPORT_CSR:
                super.setDialogMessage(MESSAGES.importNotice());
                addImportSettingsBlock();
                super.getConfirmButton().setText(MESSAGES.importButton());
                break;
            case APPROVE_CSR:
                super.setDialogMessage(MESSAGES.approveNotice());
                addCsrListBlock();
                super.getConfirmButton().setText(MESSAGES.approve());
                break;
            case EDIT_SUBJECT_AND_APPROVE:
                super.setDialogMessage(MESSAGES.editSubjectAndApproveNotice());
                addSettingsBlock();
                super.getConfirmButton().setText(MESSAGES.editAndApproveButton());
                // In edit mode the secondary style moves from the deny button to the confirm
                // button: the next line removes it from deny.
                super.getConfirmButton().addStyleName(APPStyle.getCss().secondaryButton());
                super.getDenyButton().setStyleName(APPStyle.getCss().secondaryButton(), false);
                break;
            case REJECT_CSR:
                super.setDialogMessage(MESSAGES.rejectNotice());
                addCsrListBlock();
                super.getConfirmButton().setText(MESSAGES.rejectButton());
                break;
            default:
                // Also thrown by setDialogTitle, but that runs first in the constructor, so an
                // unknown type fails there before this point.
                throw new IllegalStateException("Unknown operation type: " + op);
        }
    }

    private void addImportSettingsBlock() {
        // Stored in a field so processOnConfirmation and hasKeyEventConsumer can read it.
        this.csrDescriptionField = new TextAreaWithFocus();
        this.csrDescriptionField.addStyleName(APPStyle.getCss().inputField());
        this.csrDescriptionField.addStyleName(CSS.csrDescriptionField());
        addDialogEntry(MESSAGES.csrDescription(), this.csrDescriptionField, FIRST_COLUMN_WIDTH_PX);
    }

    private void addSettingsBlock() {
        // Builds four rows: the defined service types and hosts, each with a remove button, then a
        // dropdown and a text field for adding entries.
        final FlexTableExtended serviceTypeTable = new FlexTableExtended(0);
        // Multi-select lets one click of the remove button drop several service types at once.
        this.serviceTypeListBox = new ListBox(true);
        this.serviceTypeListBox.setVisibleItemCount(5);
        this.serviceTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        this.serviceTypeListBox.addStyleName(CSS.dialogBoxWidth());
        serviceTypeTable.setWidget(0, 0, this.serviceTypeListBox);

        // Em dash label; the fixed height makes the button span the five-row list box beside it.
        final Button removeServiceTypeButton = new Button("\u2014");
        removeServiceTypeButton.getElement().getStyle().setHeight(87.0, Style.Unit.PX);
        removeServiceTypeButton.addStyleName(CSS.smallButton());
        removeServiceTypeButton.getElement().getStyle()
                .setBackgroundColor(CSS.buttonCustomColor());
        removeServiceTypeButton.setTitle(MESSAGES.deleteButtonTooltip());
        removeServiceTypeButton.addClickHandler(new ClickHandler() {
            @Override public void onClick(ClickEvent event) {
                // Clears any earlier error so only the outcome of this click is shown.
                setErrorMessage("");
                // Both the selection and the current contents are read, and
                // deleteSelectedItemsFromItemListBox rebuilds the box from what remains.
                deleteSelectedItemsFromItemListBox(
                        Tools.getListBoxSelectedValues(serviceTypeListBox, true), serviceTypeListBox);
                handleChanges();
            }
        });
        serviceTypeTable.setWidget(0, 1, removeServiceTypeButton);
        addDialogEntry(MESSAGES.serviceTypes(), serviceTypeTable, FIRST_COLUMN_WIDTH_PX);

        final FlexTableExtended hostTable = new FlexTableExtended(0);
        this.hostListBox = new ListBox(true);
        this.hostListBox.setVisibleItemCount(5);
        this.hostListBox.addStyleName(APPStyle.getCss().listBox());
        this.hostListBox.addStyleName(CSS.dialogBoxWidth());
        hostTable.setWidget(0, 0, this.hostListBox);

        final Button removeHostButton = new Button("\u2014");
        removeHostButton.getElement().getStyle().setHeight(87.0, Style.Unit.PX);
        removeHostButton.addStyleName(CSS.smallButton());
        removeHostButton.getElement().getStyle()
                .setBackgroundColor(CSS.buttonCustomColor());
        removeHostButton.setTitle(MESSAGES.deleteButtonTooltip());
        removeHostButton.addClickHandler(new ClickHandler() {
            @Override public void onClick(ClickEvent event) {
                setErrorMessage("");
                // Same flow as the service type remove button, applied to the host list.
                deleteSelectedItemsFromItemListBox(Tools.getListBoxSelectedValues(hostListBox, true), hostListBox);
                handleChanges();
            }
        });
        hostTable.setWidget(0, 1, removeHostButton);
        addDialogEntry(MESSAGES.hostsItem(), hostTable, FIRST_COLUMN_WIDTH_PX);

        /* ADD WIDGETS */
        final FlexTableExtended addServiceTypeTable = new FlexTableExtended(0);
        this.addServiceTypeListBox = new ListBox();
        this.addServiceTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        this.addServiceTypeListBox.addStyleName(CSS.addServiceTypeListBox());
        this.addServiceTypeListBox.getElement().getStyle().setTextAlign(Style.TextAlign.RIGHT);
        // Every ServiceType except CLIENT is offered, with the enum name as both text and value;
        // generateSubject later parses these names back with valueOf.
        for (CertificateSubject.ServiceType serviceType : CertificateSubject.ServiceType.values()) {
            if (serviceType != CertificateSubject.ServiceType.CLIENT) {
                this.addServiceTypeListBox.addItem(serviceType.name(), serviceType.name());
            }
        }
        addServiceTypeTable.setWidget(0, 0, this.addServiceTypeListBox);

        final Button addServiceTypeButton = new Button("+");
        addServiceTypeButton.addStyleName(CSS.smallButton());
        addServiceTypeButton.getElement().getStyle()
                .setBackgroundColor(CSS.buttonCustomColor());
        addServiceTypeButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                setErrorMessage("");
                // The dropdown is single-select, so the value at the selected index is the one
                // type to add. updateItemListBox then discards it if it is already listed.
                addItemToListBox(addServiceTypeListBox.getValue(addServiceTypeListBox.getSelectedIndex()), serviceTypeListBox);
                handleChanges();
            }
        });
        addServiceTypeTable.setWidget(0, 1, addServiceTypeButton);
        addDialogEntry(MESSAGES.addServiceType(), addServiceTypeTable, FIRST_COLUMN_WIDTH_PX);

        final FlexTableExtended hostEntryTable = new FlexTableExtended(0);
        this.hostField = new TextBox();
        this.hostField.addStyleName(APPStyle.getCss().inputField());
        this.hostField.addStyleName(CSS.hostField());
        hostEntryTable.setWidget(0, 0, this.hostField);
        this.addHostButton = new Button("+");
        this.addHostButton.addStyleName(CSS.smallButton());
        this.addHostButton.getElement().getStyle().setBackgroundColor(CSS.buttonCustomColor());
        this.addHostButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                setErrorMessage("");
                // Only an empty or null text is rejected; a value made of spaces passes this
                // check.
                if (Strings.isNullOrEmpty(hostField.getText())) {
                    setErrorMessage(MESSAGES.emptyHostEntry());
                    return;
                }
                addItemToListBox(hostField.getValue(), hostListBox);
                // Clears the field only after a successful add, so a rejected entry is not wiped
                // out.
                hostField.setValue("");
                handleChanges();
            }
        });
        hostEntryTable.setWidget(0, 1, addHostButton);
        addDialogEntry(MESSAGES.addHost(), hostEntryTable, FIRST_COLUMN_WIDTH_PX);
    }

    /**
     * Renders one label per CSR, showing its id string, so the user sees which requests the
     * approval or rejection will affect.
     */
    private void addCsrListBlock() {
        FlowPanel csrDescriptionPanel = new FlowPanel();
        csrDescriptionPanel.addStyleName(CSS.csrListPanel());
        for (CertificateSigningRequest csr : csrList) {
            Label phone = new Label();
            phone.addStyleName(APPStyle.getCss().label14_16_R());
            phone.setText(csr.getCsrIdAsString());
            csrDescriptionPanel.add(phone);
        }
        addDialogEntry(csrDescriptionPanel);
    }

    /**
     * Builds the subject string from the two list boxes. Service type names are mapped to their
     * getValue() strings and joined with backslash-comma, then hosts are appended after
     * backslash-semicolon. For example, types mapping to x and y with hosts h1 and h2 give
     * CN=x\,y\;h1\,h2, and hosts alone give CN=\;h1\,h2.
     */
    private String generateSubject() {
        List<String> serviceTypeList = Tools.getListBoxValues(this.serviceTypeListBox, true);
        List<String> hostList = Tools.getListBoxValues(this.hostListBox, true);
        // With neither service types nor hosts there is no subject to send, so the method returns
        // null.
        if ((serviceTypeList == null || serviceTypeList.isEmpty()) &&
                (hostList == null || hostList.isEmpty())) {
            return null;
        }
        List<String> kv = Lists.newArrayList();
        if (serviceTypeList != null) {
            for (String r : serviceTypeList) {
                // Every value in the list must be a ServiceType name, otherwise valueOf throws
                // IllegalArgumentException.
                CertificateSubject.ServiceType type = CertificateSubject.ServiceType.valueOf(r);
                kv.add(type.getValue());
            }
        }
        String subjectBuilder = "CN=";
        if (!kv.isEmpty()) {
            // The Java literal "\\," is a backslash followed by a comma, so separators inside the
            // CN value are escaped.
            subjectBuilder = subjectBuilder.concat(Joiner.on("\\,").join(kv));
        }
        if (!hostList.isEmpty()) {
            // Hosts follow the service types after an escaped semicolon within the same CN value.
            subjectBuilder += "\\;" + Joiner.on("\\,").join(hostList);
        }
        return subjectBuilder;
    }

    /**
     * Each branch either returns early, leaving the dialog open with an error, or publishes its
     * request and falls through to hide().
     */
    private void processOnConfirmation() {
        switch (this.operationType) {
            case IMPORT_CSR:
                final String description = csrDescriptionField.getText();
                // An empty description blocks the import, so observers never receive a request
                // without one.
                if (Strings.isNullOrEmpty(description)) {
                    setErrorMessage(MESSAGES.descriptionEmpty());
                    return;
                }
                CertificateSigningRequest importCsrRequest =
                        new CertificateSigningRequest.Builder().csrDescription(description).build();
                this.importCsrObservable.notifyObservers(importCsrRequest);
                break;
            case APPROVE_CSR:
            case REJECT_CSR: {
                List<DecideCsrRequest> allAsDecideCsr = Lists.newArrayList();
                for (CertificateSigningRequest csr : csrList) {
                    // Each CSR keeps its current subject unchanged; the approve flag is true only
                    // in APPROVE_CSR mode, so the same loop serves rejection too.
                    allAsDecideCsr.add(new DecideCsrRequest.Builder().csrId(csr.getCsrId())
                            .effectiveSubject(csr.getSubject()).approve(operationType == CsrActionKeys.OperationTypeCsr.APPROVE_CSR).build());
                }
                this.decideCsrObservable.notifyObservers(allAsDecideCsr);
                break;
            }
            case EDIT_SUBJECT_AND_APPROVE:
                List<String> listboxData = Tools.getListBoxValues(this.serviceTypeListBox, true);
                // A null list from Tools ends the confirmation without notifying anyone and
                // without closing the dialog.
                if (listboxData == null) {
                    return;
                }
                // Only the first CSR is decided, so this mode needs a non-empty list;
                // csrList.get(0) throws on an empty one. The subject comes from generateSubject
                // and the request is always an approval.
                this.decideCsrObservable.notifyObservers(Lists.newArrayList(new DecideCsrRequest.Builder().csrId(csrList.get(0).getCsrId()).effectiveSubject(generateSubject()).approve(true).build()));
                break;
            default:
                throw new IllegalStateException("Unknown CSR operation type: " + this.operationType);
    }
        // Reached only when the branch above did not return early.
        hide();
    }

    /**
     * Shows an error and changes nothing when the list box is empty or nothing is selected.
     */
    private void deleteSelectedItemsFromItemListBox(List<String> selectedItems, ListBox listBox) {
        List<String> currentListBoxItems = Tools.getListBoxValues(listBox, true);
        if (currentListBoxItems == null || currentListBoxItems.isEmpty()) {
            setErrorMessage(MESSAGES.nothingToRemove());
            return;
        }

        if (selectedItems == null || selectedItems.isEmpty()) {
            setErrorMessage(MESSAGES.emptySelection());
            return;
        }
        // removeAll drops every occurrence of each selected value, and the list box is then
        // rebuilt from what remains.
        currentListBoxItems.removeAll(selectedItems);
        updateItemListBox(currentListBoxItems, listBox);
    }

    /**
     * Outside edit-and-approve mode there is no subject editor, so the confirm button is left as
     * it is.
     */
    private void handleChanges() {
        if (this.operationType != CsrActionKeys.OperationTypeCsr.EDIT_SUBJECT_AND_APPROVE) {
            return;
        }
        List<String> emptyList = Lists.newArrayList();
        List<String> defaultServiceTypeSelection = Tools.getListBoxValues(serviceTypeListBox, true);
        List<String> defaultHostSelection = Tools.getListBoxValues(hostListBox, true);
        // The confirm button is enabled when either the service type list or the host list differs
        // from an empty list, that is, when at least one of them has an entry.
        super.getConfirmButton()
                .setEnabled(!Tools.twoListsAreEqualIgnoreOrder(emptyList,
                        Tools.getListBoxValues(this.serviceTypeListBox, true)) ||
                        !Tools.twoListsAreEqualIgnoreOrder(emptyList,
                                Tools.getListBoxValues(this.hostListBox, true)));
    }

    /**
     * Calling handleChanges after the reset sets the confirm button's starting state in edit mode.
     */
    private void setData(List<CertificateSigningRequest> csrList) {
        // resets the subject list boxes to their empty state
        updateItemListBox(null, this.serviceTypeListBox);
        updateItemListBox(null, this.hostListBox);
        handleChanges();
    }

    /**
     * Static so the constructor can call it before any widgets exist; each operation type maps to
     * its own title message.
     */
    private static String setDialogTitle(CsrActionKeys.OperationTypeCsr opType) {
        switch (opType) {
            case IMPORT_CSR:
                return MESSAGES.titlePanelLabelImportCertificate();
            case APPROVE_CSR:
                return MESSAGES.titlePanelLabelApproveRequest();
            case EDIT_SUBJECT_AND_APPROVE:
                return MESSAGES.titlePanelLabelEditSubjectAndApproveRequest();
            case REJECT_CSR:
                return MESSAGES.titlePanelLabelRejectRequest();
            default:
                throw new IllegalStateException("Unknown CSR operation type: " + opType);
        }
    }

    /**
     * Rebuilds the list box from scratch. A null or empty list leaves only the placeholder entry
     * with value "". Otherwise duplicates are dropped, so adding host h1 to a list already holding
     * [h1, h2] still shows just h1 and h2.
     */
    private static void updateItemListBox(List<String> items, ListBox listBox) {
        if (listBox == null) {
            return;
        }
        listBox.clear();
        if (items == null || items.isEmpty()) {
            listBox.addItem(MESSAGES.noRestrictions(), "");
            return;
        }
        // The order shown follows the HashSet's iteration order, not the order in which entries
        // were added.
        HashSet<String> results = Sets.newHashSet(items);
        for (String res : results) {
            listBox.addItem(res, res);
        }
    }

    private static void addItemToListBox(String value, ListBox listBox) {
        // The new value is appended to the current contents and the whole box is rebuilt, so
        // duplicates collapse in updateItemListBox. If Tools returns null, nothing changes.
        List<String> currentListBoxItems = Tools.getListBoxValues(listBox, true);
        if (currentListBoxItems != null) {
            currentListBoxItems.add(value);
            updateItemListBox(currentListBoxItems, listBox);
        }
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Import Certificate Signing Request")
        @Description("Title for the dialog box")
        String titlePanelLabelImportCertificate();

        @DefaultMessage("Approve Certificate Signing Request")
        @Description("Title for the dialog box")
        String titlePanelLabelApproveRequest();

        @DefaultMessage("Reject Certificate Signing Request")
        @Description("Title for the dialog box")
        String titlePanelLabelRejectRequest();

        @DefaultMessage("Edit subject and approve")
        @Description("Title for the dialog box")
        String titlePanelLabelEditSubjectAndApproveRequest();

        @DefaultMessage("To import a certificate signing request, insert the CSR description.")
        @Description("Notice")
        String importNotice();

        @DefaultMessage("You are about to approve the following certificate signing requests. Are you sure?")
        @Description("Notice")
        String approveNotice();

        @DefaultMessage("You are about to reject the following certificate signing requests. Are you sure?")
        @Description("Notice")
        String rejectNotice();

        /**
         * This notice contains HTML markup, so it only renders as intended where setDialogMessage
         * treats its text as HTML.
         */
        @DefaultMessage("Define the certificate subject before you approve it.<br><font color='red'><label style='font-size:27px;'>\u26A0</label><label style=\"position:relative;left: 7px; top: -5px\">The subject defined here will overwrite existing subject in CSR.</label></font>")
        @Description("Notice")
        String editSubjectAndApproveNotice();

        @DefaultMessage("Apply subject and approve")
        @Description("Button label")
        String editAndApproveButton();

        @DefaultMessage("Defined service types")
        @Description("Item label")
        String serviceTypes();

        @DefaultMessage("Remove selection from the list")
        @Description("Button tooltip")
        String deleteButtonTooltip();

        @DefaultMessage("Selection is empty. Please select items first.")
        @Description("Button tooltip")
        String emptySelection();

        @DefaultMessage("Nothing to remove")
        @Description("Button tooltip")
        String nothingToRemove();

        @DefaultMessage("Add service type")
        @Description("Item label")
        String addServiceType();

        @DefaultMessage("--no restrictions--")
        @Description("Item label")
        String noRestrictions();

        @DefaultMessage("Defined hosts")
        @Description("Item label")
        String hostsItem();

        @DefaultMessage("Add host")
        @Description("Item label")
        String addHost();

        @DefaultMessage("Invalid host entry")
        @Description("Error message for empty input")
        String emptyHostEntry();

        @DefaultMessage("CSR description")
        @Description("Error message for empty input")
        String csrDescription();

        @DefaultMessage("CSR description is empty")
        @Description("Error message for empty input")
        String descriptionEmpty();

        @DefaultMessage("Import")
        @Description("Button text")
        String importButton();

        @DefaultMessage("Approve")
        @Description("Button text")
        String approve();

        @DefaultMessage("Reject")
        @Description("Button text")
        String rejectButton();
    }

    /**
     * ClientBundle that binds the dialog's stylesheet; the Css methods return the class names
     * generated for it.
     */
    public interface Resources extends ClientBundle {
        @Source("css/CsrDialogBox.css")
        Css css();

        interface Css extends CssResource {
            String csrListPanel();

            String dialogBoxWidth();

            String addServiceTypeListBox();

            String smallButton();

            /**
             * Used as an inline background colour value on the buttons, not as a class name.
             */
            String buttonCustomColor();

            String hostField();

            String csrDescriptionField();
        }
    }
}
