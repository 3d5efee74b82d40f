/*
 * Presents a volume encryption policy as an editable control: a list of encryption profiles plus a
 * delete control. createPolicyWidget lays these out either as a one-row inline grid or as a titled
 * block entry, depending on the style. Both layouts assign the same encryptionListBox and
 * deleteLabel fields, which setData, setDefaults, getPolicy and addRemoveClickObserver then read,
 * so the layout must be built before those calls. Each list item's value is the profile's enum
 * name, which lets getPolicy turn the selection back into a VolumeEncryptionPolicy.Profile with
 * valueOf.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.VolumeEncryptionPolicy;

public class VolumeEncryptionPolicyWidget extends PolicyWidget implements PolicyGeneric<VolumeEncryptionPolicy> {
    private DeleteLabel deleteLabel;
    private ListBoxExtended encryptionListBox;
    /**
     * Assigned only by the inline layout, so it stays null when the block style was built;
     * getInlineGrid returns it as is.
     */
    private FlexTableExtended inlineGrid;

    public VolumeEncryptionPolicyWidget(PolicyWidgetStyle style, UserPrivileges privileges) {
        super(style, privileges);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        // Hands the observer to the delete control so that its clicks reach the caller;
        // deleteLabel exists only after either layout has been created.
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setData(VolumeEncryptionPolicy data) {
        // A null policy leaves the current selection unchanged.
        if (data == null) {
            return;
        }
        // Selects by enum name, matching the item values stored by addItem in both layouts; for
        // example, profile SYSTEM_AES_256 is found under the value "SYSTEM_AES_256".
        encryptionListBox.setSelectedValue(data.getProfile().name());
    }

    @Override
    public void setDefaults() {
        // Selects the profile of the shared default encryption policy.
        encryptionListBox.setSelectedValue(DefaultPolicies.VOLUME_ENCRYPTION.getProfile().name());
    }

    @Override
    public String validate() {
        // No check is made, since every list item's value is a profile name.
        return null;
    }

    @Override
    public VolumeEncryptionPolicy getPolicy() {
        // Reverses the name-based item values: the selected string goes through Profile.valueOf to
        // rebuild the enum, so item values must stay identical to profile.name().
        final VolumeEncryptionPolicy.Builder builder = new VolumeEncryptionPolicy.Builder()
                .profile(VolumeEncryptionPolicy.Profile
                        .valueOf(encryptionListBox.getSelectedValueAsString()));

        return builder.build();
    }

    /**
     * This policy has no operator, so this method and setOperatorValue do nothing.
     */
    @Override
    public void showOperator(boolean visible) {
    }

    @Override
    public void setOperatorValue(String operator) {
    }

    public FlexTableExtended getInlineGrid() {
        return inlineGrid;
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        // BLOCK and INLINE each pick a layout; any other style raises IllegalStateException.
        switch (style) {
            case BLOCK:
                return createBlockStyleWidget();
            case INLINE:
                return createInlineStyleWidget();
            default:
                throw new IllegalStateException("Unknown policy widget style: " + style);
        }
    }

    private Widget createInlineStyleWidget() {
        inlineGrid = new FlexTableExtended(0);
        final Label label = new Label("encryption mode");
        label.addStyleName(APPStyle.getCss().label14_16_M());
        inlineGrid.setWidget(0, 0, label);

        // encryption profile
        encryptionListBox = new ListBoxExtended();
        encryptionListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        for (final VolumeEncryptionPolicy.Profile profile : VolumeEncryptionPolicy.Profile
                .values()) {
            // The two SYSTEM_AES profiles are listed only for users with the encryption feature,
            // while every other profile is always listed; without the feature, the list lacks
            // those two entries.
            if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ENCRYPTION) ||
                    (profile != VolumeEncryptionPolicy.Profile.SYSTEM_AES_128 && profile
                            != VolumeEncryptionPolicy.Profile.SYSTEM_AES_256)) {
                encryptionListBox.addItem(PolicyUtils
                        .convertEncriptionProfileToMenuText(profile), profile.name());
            }
        }
        // Row 0 holds the label, the list box and the delete control in columns 0 to 2.
        inlineGrid.setWidget(0, 1, encryptionListBox);

        deleteLabel = new DeleteLabel();
        inlineGrid.setWidget(0, 2, deleteLabel);

        return inlineGrid;
    }

    private Widget createBlockStyleWidget() {
        deleteLabel = new DeleteLabel();
        final PolicyConfigBlockStyleEntryCell entryCell = new PolicyConfigBlockStyleEntryCell(MESSAGES
                .policyTitle(), MESSAGES.policyDescription(), deleteLabel);
        final FlexTableExtended mainTable = new FlexTableExtended(0);
        entryCell.addWidget(mainTable);

        mainTable.setWidget(0, 0, new Label(MESSAGES.itemLabel()));
        final FlexTableExtended valueGrid = new FlexTableExtended(0);
        mainTable.setWidget(0, 1, valueGrid);

        encryptionListBox = new ListBoxExtended();
        encryptionListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        encryptionListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        // Adds right-hand spacing in pixels, taken from the shared stylesheet, between the list
        // box and what follows it.
        encryptionListBox.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Style
                .Unit.PX);

        for (final VolumeEncryptionPolicy.Profile profile : VolumeEncryptionPolicy.Profile
                .values()) {
            // Same privilege filter as the inline layout, so both styles offer the same profiles
            // to a given user.
            if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ENCRYPTION) ||
                    (profile != VolumeEncryptionPolicy.Profile.SYSTEM_AES_128 && profile
                            != VolumeEncryptionPolicy.Profile.SYSTEM_AES_256)) {
                encryptionListBox.addItem(PolicyUtils
                        .convertEncriptionProfileToMenuText(profile), profile.name());
            }
        }
        valueGrid.setWidget(0, 0, encryptionListBox);
        // Cell (0,0) ends up holding a DialogBoxEntry that pairs the item label with the value
        // grid at the dialog's first-column width.
        mainTable.setWidget(0, 0, new DialogBoxEntry(MESSAGES.itemLabel(), valueGrid, FIRST_COLUMN_WIDTH));

        return entryCell;
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Volume encryption")
        String policyTitle();

        @DefaultMessage("Mode")
        String itemLabel();
    }

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
}
