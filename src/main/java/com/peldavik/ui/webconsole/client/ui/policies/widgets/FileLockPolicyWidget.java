/*
 * Builds the editor panel for a file-locking policy, with one drop-down list per setting. Each
 * list is filled from the constants of its enum in FileLockPolicy, and every item's stored value
 * is that constant's name. createPolicyWidget must run first, because it creates the lists that
 * setDefaults, setData and getPolicy use. setDefaults and setData select items by enum name, and
 * getPolicy turns the selected names back into constants with valueOf, so item values and enum
 * names must stay in step. The delete label reports remove requests to observers, and the operator
 * hooks do nothing here.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.FileLockPolicy;

/**
 * Configure a policy that controls file locking through the client.
 *
 */
public class FileLockPolicyWidget extends PolicyWidget implements PolicyGeneric<FileLockPolicy> {

    /**
     * Created in createPolicyWidget, so addRemoveClickObserver must not be called before the
     * widget is built.
     */
    private DeleteLabel deleteLabel;
    private ListBoxExtended lockScopeListBox;
    private ListBoxExtended lostLockBehaviorListBox;
    private ListBoxExtended implicitLockingModeListBox;

    /**
     * Localized strings made by GWT deferred binding; the DefaultMessage text applies when no
     * translation is supplied.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Locking")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();
        
        @DefaultMessage("Lock scope")
        String lockScopeLabel();
        
        @DefaultMessage("Lost lock behavior")
        String lostLockBehavior();
        
        @DefaultMessage("Implicit locking mode")
        @Description("Label for lock file item")
        String lockFileOnOpen();
    }


    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        // Returns the registration so the caller can detach its observer later.
        return deleteLabel.registerObserver(observer);
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle policyWidgetStyle) {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell outerPanel = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(), MESSAGES.policyDescription(),
            deleteLabel);
        // add table
        FlexTableExtended table = new FlexTableExtended(0);
        outerPanel.addWidget(table);
        
        // add lock scope selector
        int tableRow = table.getRowCount();
        
        lockScopeListBox = new ListBoxExtended();
        lockScopeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        lockScopeListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        for (FileLockPolicy.LockScope lockScope : FileLockPolicy.LockScope.values()) {
            // Shows the lowercased constant name but stores the exact name, which getPolicy later
            // passes to valueOf; e.g. a constant FOO_BAR shows as foo_bar while valueOf gets
            // FOO_BAR.
            lockScopeListBox.addItem(lockScope.name().toLowerCase(), lockScope.name());
        }
        table.setWidget(tableRow, 0, new DialogBoxEntry(MESSAGES.lockScopeLabel(), lockScopeListBox,
            FIRST_COLUMN_WIDTH));

        // Read again after the previous setWidget so the next selector goes on the following row.
        tableRow = table.getRowCount();
        
        lostLockBehaviorListBox = new ListBoxExtended();
        lostLockBehaviorListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        lostLockBehaviorListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        for (FileLockPolicy.LostLockBehavior lostLockBehavior : FileLockPolicy.LostLockBehavior.values()) {
            // The menu text comes from PolicyUtils, but the stored value stays the constant name
            // that setData and getPolicy depend on.
            lostLockBehaviorListBox.addItem(PolicyUtils.convertLostLockBehaviourToMenuText(lostLockBehavior),
                lostLockBehavior.name());
        }
        table.setWidget(tableRow, 0, new DialogBoxEntry(MESSAGES.lostLockBehavior(), lostLockBehaviorListBox,
            FIRST_COLUMN_WIDTH));

        // add implicit locking mode selector
        tableRow = table.getRowCount();

        implicitLockingModeListBox = new ListBoxExtended();
        implicitLockingModeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        implicitLockingModeListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        for (FileLockPolicy.ImplicitLockingMode implicitLockingMode : FileLockPolicy.ImplicitLockingMode.values()) {
            implicitLockingModeListBox.addItem(PolicyUtils.convertImplicitLockingModeToMenuText(implicitLockingMode),
                implicitLockingMode.name());
        }
        // The label text comes from lockFileOnOpen, the message whose default text names the
        // implicit locking mode.
        table.setWidget(tableRow, 0, new DialogBoxEntry(MESSAGES.lockFileOnOpen(), implicitLockingModeListBox,
            FIRST_COLUMN_WIDTH));

        return outerPanel;
    }

    @Override
    public void setDefaults() {
        // Selects by stored value, the enum name, matching how the lists were filled in
        // createPolicyWidget.
        lockScopeListBox.setSelectedValue(DefaultPolicies.FILE_LOCK.getLockScope().name());
        lostLockBehaviorListBox.setSelectedValue(DefaultPolicies.FILE_LOCK.getLostLockBehavior().name());
        implicitLockingModeListBox.setSelectedValue(DefaultPolicies.FILE_LOCK.getImplicitLockingMode().name());
    }

    @Override
    public void setData(FileLockPolicy lockPolicy) {
        // A null policy leaves every list unchanged, and each null field below does the same, so a
        // partly filled policy only changes the lists it has values for.
        if (lockPolicy == null) {
            return;
        }
        if (lockPolicy.getLockScope() != null) {
            lockScopeListBox.setSelectedValue(lockPolicy.getLockScope().name());
        }
        if (lockPolicy.getLostLockBehavior() != null) {
            lostLockBehaviorListBox.setSelectedValue(lockPolicy.getLostLockBehavior().name());
        }
        if (lockPolicy.getImplicitLockingMode() != null) {
            implicitLockingModeListBox.setSelectedValue(lockPolicy.getImplicitLockingMode().name());
        }
    }

    @Override
    public String validate() {
        // Reports no error, because each list holds only names of its own enum's constants.
        return null;
    }

    @Override
    public FileLockPolicy getPolicy() {
        FileLockPolicy.Builder builder = new FileLockPolicy.Builder();
        // valueOf maps the stored name back to its constant and throws IllegalArgumentException
        // for any name that is not a constant of that enum.
        builder.lockScope(FileLockPolicy.LockScope.valueOf(lockScopeListBox.getSelectedValueAsString()));
        builder.lostLockBehavior(FileLockPolicy.LostLockBehavior.valueOf(lostLockBehaviorListBox.getSelectedValueAsString()));
        builder.implicitLockingMode(
            FileLockPolicy.ImplicitLockingMode.valueOf(implicitLockingModeListBox.getSelectedValueAsString()));
        return builder.build();
    }

    /**
     * This widget has no operator control, so both operator hooks are left empty.
     */
    @Override
    public void showOperator(boolean show) {
    }

    @Override
    public void setOperatorValue(String value) {
    }
}
