/*
 * Builds the editor for the internal on-disk format policy: two drop-downs, for CRC method and
 * persistent format, in a titled block with a delete label. Each item shows the lower-cased enum
 * constant name and stores the exact name() as its value. This lets setDefaults and setData select
 * by name(), and getPolicy turn the selection back into constants with valueOf. The list boxes and
 * delete label exist only after createPolicyWidget has run.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.InternalOnDiskFormatPolicy;
import com.peldavik.ui.webconsole.shared.policies.InternalOnDiskFormatPolicy.Builder;
import com.peldavik.ui.webconsole.shared.policies.InternalOnDiskFormatPolicy.CrcMethod;
import com.peldavik.ui.webconsole.shared.policies.InternalOnDiskFormatPolicy.PersistentFormat;

public class InternalOnDiskFormatPolicyWidget extends PolicyWidget
        implements PolicyGeneric<InternalOnDiskFormatPolicy> {

    private static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    private DeleteLabel deleteLabel;
    private ListBoxExtended crcMethodListBox;
    private ListBoxExtended persistentFormatListBox;

    @Override
    public HandlerRegistration addRemoveClickObserver(
            Observer<Void> deleteLabelObserver) {
        return deleteLabel.registerObserver(deleteLabelObserver);
    }

    @Override
    public void setDefaults() {
        // The defaults are NO_CRC and V1_METADATA_FILE, selected by their constant names, which
        // match the item values.
        crcMethodListBox
                .setSelectedValue(InternalOnDiskFormatPolicy.CrcMethod.NO_CRC.name());
        persistentFormatListBox
                .setSelectedValue(PersistentFormat.V1_METADATA_FILE.name());
    }

    @Override
    public void setData(InternalOnDiskFormatPolicy policy) {
        // A null policy leaves both current selections unchanged.
        if (policy == null) {
            return;
        }

        crcMethodListBox.setSelectedValue(policy.getCrcMethod().name());
        persistentFormatListBox.setSelectedValue(policy.getPersistentFormat().name());
    }

    @Override
    public String validate() {
        // Both values can only come from fixed list items, so there is no free-form input to
        // check.
        return null;
    }

    @Override
    public InternalOnDiskFormatPolicy getPolicy() {
        Builder builder = new InternalOnDiskFormatPolicy.Builder();
        // valueOf needs the exact constant name; this holds because each item's value was stored
        // as name() when the list was built.
        builder.crcMethod(CrcMethod.valueOf(crcMethodListBox.getSelectedValueAsString()));
        builder.persistentFormat(PersistentFormat.valueOf(persistentFormatListBox.getSelectedValueAsString()));
        return builder.build();
    }

    /**
     * The widget has no operator control, so both operator calls do nothing.
     */
    @Override
    public void showOperator(boolean show) {}

    @Override
    public void setOperatorValue(String id) {}

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell horizontalNestedPanel =
                new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
                        MESSAGES.policyDescription(), deleteLabel);

        FlexTableExtended optionsFlexTable = new FlexTableExtended(0);
        horizontalNestedPanel.addWidget(optionsFlexTable);
        // Adds 3px of padding below each cell to separate the two rows.
        optionsFlexTable.setCellPaddingBottomPx(3);

        // Row 0 for a new table; the next getRowCount call returns 1 once this row is filled,
        // giving the persistent format its own row.
        int row = optionsFlexTable.getRowCount();
        Label crcMethodLabel = new Label(MESSAGES.crcMethod());
        crcMethodLabel.addStyleName(APPStyle.getCss().label12_16_M());
        crcMethodLabel.addStyleName(APPStyle.getCss().dialogBoxPolicyGridItemLabel());
        optionsFlexTable.setWidget(row, 0, crcMethodLabel);

        crcMethodListBox = new ListBoxExtended();
        crcMethodListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        crcMethodListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        // Item text is the lower-cased name for display, while the value keeps the exact constant
        // name for valueOf.
        for (CrcMethod crcMethod : CrcMethod.values()) {
            crcMethodListBox.addItem(crcMethod.name().toLowerCase(), crcMethod.name());
        }
        optionsFlexTable.setWidget(row, 1, crcMethodListBox);

        row = optionsFlexTable.getRowCount();
        Label persistentFormatLabel = new Label(MESSAGES.persistentFormat());
        persistentFormatLabel.addStyleName(APPStyle.getCss().label12_16_M());
        persistentFormatLabel.addStyleName(APPStyle.getCss().dialogBoxPolicyGridItemLabel());
        optionsFlexTable.setWidget(row, 0, persistentFormatLabel);

        persistentFormatListBox = new ListBoxExtended();
        persistentFormatListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        persistentFormatListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        // Same text and value scheme as the CRC list, so setSelectedValue and valueOf work on
        // name().
        for (PersistentFormat persistentFormat : PersistentFormat.values()) {
            persistentFormatListBox.addItem(persistentFormat.name().toLowerCase(), persistentFormat.name());
        }
        optionsFlexTable.setWidget(row, 1, persistentFormatListBox);

        return horizontalNestedPanel;
    }

    /**
     * GWT builds the implementation from these default texts; the description is intentionally
     * empty, so the block shows only its title.
     */
    public static interface WidgetMessages extends Messages {
        @Messages.DefaultMessage("Internal disk format")
        public String policyTitle();

        @Messages.DefaultMessage("")
        public String policyDescription();

        @Messages.DefaultMessage("CRC method")
        public String crcMethod();

        @Messages.DefaultMessage("Persistent format")
        public String persistentFormat();
    }
}
