/*
 * Dialog that edits the list of service types in a certificate's subject. addSettingsBlock builds
 * two rows: a multi-select list of current types with a remove button, and a drop-down of
 * selectable types with an add button, both driving the base class's list helpers. setData keeps
 * the subject and serial number and fills the list with type names. On confirmation the list names
 * are turned back into service types, merged into the stored subject and published as a
 * SetCertificateSubjectRequest before the dialog closes.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.certificates.CertificateRecord;
import com.peldavik.ui.webconsole.shared.certificates.CertificateSubject;
import com.peldavik.ui.webconsole.shared.certificates.SetCertificateSubjectRequest;

import java.util.List;

/**
 * Dialog for setting up service types for certificate.
 */
@Deprecated
public class SetupServiceTypesDialogBox extends GenericSetupCertificateDialogBox {
    // l10n stuff
    private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Service types")
        @Description("Item label")
        String serviceTypes();

        @DefaultMessage("Remove selection from the list")
        @Description("Button tooltip")
        String deleteButtonTooltip();

        @DefaultMessage("--no service types--")
        @Description("Error message for empty input in the listbox")
        String noServiceTypes();

        @DefaultMessage("Add service type")
        @Description("Item label")
        String add();

        @DefaultMessage("Invalid service type entry")
        @Description("Error message for empty input")
        String emptyHostEntry();
    }

    // client bundle stuff
    private final static Resources RES = GWT.create(Resources.class);
    private final static Resources.Css CSS = RES.css();
    public static interface Resources extends ClientBundle {
        @Source("css/SetupServiceTypesDialogBox.css")
        public Css css();

        public interface Css extends CssResource {
            String addServiceTypeListBox();
        }
    };

    static {
        CSS.ensureInjected();
    }

    /**
     * Kept from setData so the confirmed subject keeps its other fields and only its service types
     * change.
     */
    private CertificateSubject certificateSubject;
    /**
     * Holds the record's fingerprint, which the base constructor passes to setData under this
     * name.
     */
    private String serialNumber;
    private ListBox addServiceTypeListBox;

    /**
     * Create a new DialogBox with given construction parameters.
     *
     * @param certRecord
     *            certificate record whose service types are edited
     * @param dialogTitle
     *            title of confirmation dialog box
     */
    public SetupServiceTypesDialogBox(CertificateRecord certRecord, final String dialogTitle) {
        super(certRecord, dialogTitle);
    }

    @Override
    protected void addSettingsBlock() {
        // header label (e.g. 'Service types')
        int nextRowIndex = getNextRowIndex(table);
        Label itemLabel = new Label();
        itemLabel.addStyleName(APPStyle.getCss().dialogBoxItemLabel());
        table.setWidget(nextRowIndex, 0, itemLabel);
        table.getCellFormatter().setVerticalAlignment(nextRowIndex, 0, HasAlignment.ALIGN_TOP);
        itemLabel.setText(MESSAGES.serviceTypes());

        // the list of service types
        itemListBox = new ListBox(true /*isAMultipleSelect*/);
        itemListBox.setVisibleItemCount(5);
        itemListBox.addStyleName(APPStyle.getCss().listBox());
        itemListBox.addStyleName(GenericSetupCertificateDialogBox.CSS.dialogBoxWidth());
        table.setWidget(nextRowIndex, 1, itemListBox);

        // remove entry button
        Button removeEntryButton = new Button("\u2014");
        removeEntryButton.getElement().getStyle().setHeight(87, Style.Unit.PX);

        removeEntryButton.addStyleName(GenericSetupCertificateDialogBox.CSS.smallButton());
        removeEntryButton.getElement().getStyle().setBackgroundColor(GenericSetupCertificateDialogBox.CSS.buttonCustomColor());
        removeEntryButton.setTitle(MESSAGES.deleteButtonTooltip());
        removeEntryButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Clearing the error first means only the outcome of the latest action is shown.
                errorMessage.setText("");
                deleteSelectedItemsFromItemListBox(Tools.getListBoxSelectedValues(itemListBox, true /*deleteEmpty*/));
            }
        });

        table.setWidget(nextRowIndex, 2, removeEntryButton);
        table.getCellFormatter().setVerticalAlignment(nextRowIndex, 2, HasAlignment.ALIGN_TOP);

        // add entry (choose from list)
        // header label (e.g. 'Add service type')
        Label addServiceTypeItemLabel = new Label(MESSAGES.add());
        addServiceTypeItemLabel.addStyleName(APPStyle.getCss().dialogBoxItemLabel());
        table.setWidget(nextRowIndex + 1, 0, addServiceTypeItemLabel);
        table.getCellFormatter().setHorizontalAlignment(1, 0, HasAlignment.ALIGN_RIGHT);

        addServiceTypeListBox = new ListBox();
        addServiceTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        addServiceTypeListBox.addStyleName(CSS.addServiceTypeListBox());
        addServiceTypeListBox.getElement().getStyle().setTextAlign(Style.TextAlign.RIGHT);
        // The drop-down holds every ServiceType except CLIENT, using the constant name as both
        // text and value.
        for (CertificateSubject.ServiceType type : CertificateSubject.ServiceType.values()) {
            // we don't want to present the client type
            if (type != CertificateSubject.ServiceType.CLIENT)
                addServiceTypeListBox.addItem(type.name(), type.name());
        }
        table.setWidget(nextRowIndex + 1, 1, addServiceTypeListBox);

        // add entry button
        Button addEntryButton = new Button("+");
        table.setWidget(nextRowIndex + 1, 2, addEntryButton);
        addEntryButton.addStyleName(GenericSetupCertificateDialogBox.CSS.smallButton());
        addEntryButton.getElement().getStyle().setBackgroundColor(GenericSetupCertificateDialogBox.CSS.buttonCustomColor());
        addEntryButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                errorMessage.setText("");
                // Takes the drop-down's current choice; the base helper ignores a type that is
                // already listed.
                String newItemString = addServiceTypeListBox.getValue(addServiceTypeListBox.getSelectedIndex());
                addItemToListBox(newItemString);
            }
        });
    }

    @Override
    protected void setData(CertificateSubject certificateSubject, String serialNumber) {
        this.certificateSubject = certificateSubject;
        this.serialNumber = serialNumber;

        List<String> items = Lists.newArrayList();
        // A null subject and a null type list both leave items empty, which makes the base show
        // the placeholder.
        List<CertificateSubject.ServiceType> serviceTypes = (certificateSubject != null) ? certificateSubject.getServiceTypes() : null;
        if (serviceTypes != null) {
            for (CertificateSubject.ServiceType serviceType : serviceTypes) {
                items.add(serviceType.name());
            }
        }

        updateItemListBox(items);
    }

    @Override
    protected void processOnConfirmation() {
        List<String> values = Tools.getListBoxValues(itemListBox, true /*deleteEmpty*/);
        // If the values can't be read, Save does nothing and the dialog stays open.
        if (values == null) {
            return;
        }

        List<CertificateSubject.ServiceType> serviceTypes = Lists.newArrayList();
        for (String value : values) {
            // The list values come from ServiceType names, written by setData or the drop-down, so
            // valueOf maps each one back to its constant.
            serviceTypes.add(CertificateSubject.ServiceType.valueOf(value));
        }

        // Starting from toBuilder keeps the subject's other fields, while a null subject starts
        // from an empty builder; the types follow the list box order, which the base builds from a
        // set, so it may differ from the certificate's order.
        CertificateSubject.Builder subjectBuilder = (certificateSubject == null) ? new CertificateSubject.Builder() : certificateSubject.toBuilder();
        subjectBuilder.serviceTypes(serviceTypes);

        SetCertificateSubjectRequest.Builder requestBuilder = new SetCertificateSubjectRequest.Builder().serialNumber(serialNumber).subject(
                subjectBuilder.build());
        // Observers receive the request before the dialog hides.
        updateSubjectObservable.notifyObservers(requestBuilder.build());
        hide();
    }

    @Override
    protected String getEmptyListBoxMessage() {
        // Placeholder text the base shows when the list of service types is empty.
        return MESSAGES.noServiceTypes();
    }
}
