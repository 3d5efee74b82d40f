/*
 * Edits a client cache policy through two list boxes, one for cache mode and one for sequential
 * prefetching, inside a policy block with a delete link. createPolicyWidget must run first because
 * it creates the label and both boxes. setDefaults copies DefaultPolicies.CLIENT_CACHE into the
 * boxes, setData overwrites them from a given policy, and getPolicy reads them back into a new
 * ClientCachePolicy. Remove clicks are relayed through the delete label, and the operator methods
 * are ignored.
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
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ToggleListBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.ClientCachePolicy;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;

public class ClientCachePolicyWidget extends PolicyWidget implements PolicyGeneric<ClientCachePolicy> {
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private DeleteLabel deleteLabel;
    private ListBoxExtended cacheModeListBox;
    private ToggleListBox prefetchingListBox;

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        // Mode is chosen by its enum name, which matches the item values added in
        // createPolicyWidget. Prefetching takes the default policy's getEnablePrefetchingOrDefault
        // value rather than the plain getter that setData checks for null.
        cacheModeListBox.setSelectedValue(DefaultPolicies.CLIENT_CACHE.getMode().name());
        prefetchingListBox.setTogglerOn(DefaultPolicies.CLIENT_CACHE.getEnablePrefetchingOrDefault());
    }

    @Override
    public void setData(final ClientCachePolicy policy) {
        // A null policy, or a null field within it, leaves the current selection untouched. A
        // partial policy therefore changes only the fields it carries, and the others keep
        // whatever was shown before.
        if (policy == null) {
            return;
        }

        if (policy.getMode() != null) {
            cacheModeListBox.setSelectedValue(policy.getMode().name());
        }

        if (policy.getEnablePrefetching() != null) {
            prefetchingListBox.setTogglerOn(policy.getEnablePrefetching());
        }
    }

    @Override
    public String validate() {
        return null;
    }

    @Override
    public ClientCachePolicy getPolicy() {
        ClientCachePolicy.Builder builder = new ClientCachePolicy.Builder();
        // This works because every item value is a Mode name: an item added with mode.name()
        // converts back to that same constant through valueOf.
        builder.mode(ClientCachePolicy.Mode.valueOf(cacheModeListBox.getSelectedValueAsString()));
        // The toggle state is always written, so a built policy always carries an explicit
        // prefetching value, even where the policy given to setData held none.
        builder.enablePrefetching(prefetchingListBox.isTogglerOn());
        return builder.build();
    }

    @Override
    public void showOperator(boolean showOperator) {
        // ignored
    }

    @Override
    public void setOperatorValue(String value) {
        // ignored
    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell entryCell = new PolicyConfigBlockStyleEntryCell(MESSAGES.policyTitle(),
                MESSAGES.policyDescription(), deleteLabel);

        FlexTableExtended entryFlexTable = new FlexTableExtended(0);
        entryCell.addWidget(entryFlexTable);

        // Cache mode
        int row = entryFlexTable.getRowCount();
        cacheModeListBox = new ListBoxExtended();
        cacheModeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        cacheModeListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        // Adds one item per Mode constant in declaration order, with display text from PolicyUtils
        // and the constant name as the value that setData and getPolicy rely on.
        for (final ClientCachePolicy.Mode mode : ClientCachePolicy.Mode.values()) {
            cacheModeListBox.addItem(PolicyUtils.convertCacheModeToMenuText(mode), mode.name());
        }
        entryFlexTable.setWidget(row, 0,
                new DialogBoxEntry(MESSAGES.cacheMode(), cacheModeListBox, FIRST_COLUMN_WIDTH));

        // Prefetching
        row = entryFlexTable.getRowCount();
        // This entry lands on the row after the cache mode entry because getRowCount is read again
        // once that entry is placed.
        prefetchingListBox = new ToggleListBox(MESSAGES.no(), MESSAGES.yes());
        prefetchingListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        prefetchingListBox.addStyleName(APPStyle.getCss().dialogBoxPolicyListBox());
        entryFlexTable.setWidget(row, 0,
                new DialogBoxEntry(MESSAGES.enablePrefetching(), prefetchingListBox, FIRST_COLUMN_WIDTH));

        return entryCell;
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Client cache")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Cache mode")
        @Description("Item label")
        String cacheMode();

        @DefaultMessage("no")
        @Description("List box item")
        String no();

        @DefaultMessage("yes")
        @Description("List box item")
        String yes();

        @DefaultMessage("Enable sequential prefetching")
        @Description("Item label")
        String enablePrefetching();
    }
}
