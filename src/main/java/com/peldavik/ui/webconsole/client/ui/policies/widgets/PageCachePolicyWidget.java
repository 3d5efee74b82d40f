/*
 * Edits a PageCachePolicy through two controls: a list box of every PageCachePolicy.Mode and a
 * no/yes toggle for direct writebacks from cache to the Data Service. Each mode entry stores its
 * enum constant's name as its value. This lets setData and setDefaults select an entry by name(),
 * and lets getPolicy turn the selection back into a mode with Mode.valueOf. setData changes only
 * the controls whose policy field is non-null, while setDefaults sets both from
 * DefaultPolicies.PAGE_CACHE. Both controls and the delete label are created by
 * createPolicyWidget, so it must run before any other method.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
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
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.PageCachePolicy;

public class PageCachePolicyWidget extends PolicyWidget implements
        PolicyGeneric<PageCachePolicy> {

    /**
     * Menu texts for each mode come from PolicyUtils rather than from this interface; these
     * messages cover the title, the row labels and the no/yes toggle.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Linux page cache")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();

        @DefaultMessage("Linux page cache policy")
        String keepPageCache();

        @LocalizableResource.Description("Label for the keepPageCache settings")
        @DefaultMessage("flush on close")
        String pgCacheFlush();

        @LocalizableResource.Description("Label for the keepPageCache settings to enable local caching")
        @DefaultMessage("keep after close (local caching)")
        String pgCacheKeep();

        @LocalizableResource.Description("Label for the keepPageCache settings to use heuristic")
        @DefaultMessage("use heuristic")
        String pgCacheHeuristic();

        @LocalizableResource.Description("Label for direct writebacks")
        @DefaultMessage("Use direct writes from cache to Data Service")
        String directWritebacks();

        @LocalizableResource.Description("Direct writebacks list item")
        @DefaultMessage("no")
        String no();

        @LocalizableResource.Description("Direct writebacks list item")
        @DefaultMessage("yes")
        String yes();
    }

    public static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    private ListBoxExtended pageCacheModeListBox;
    private DeleteLabel deleteLabel;
    private ToggleListBox directWritebacksListBox;

    @Override
    public HandlerRegistration addRemoveClickObserver(
            Observer<Void> clickObserver) {
        // Clicks on the delete label are forwarded to the observer until the returned registration
        // is removed.
        return deleteLabel.registerObserver(clickObserver);
    }

    @Override
    public void setDefaults() {
        // The entry is selected by value, which is the enum constant's name, matching what
        // createPolicyWidget stored for each entry.
        pageCacheModeListBox.setSelectedValue(DefaultPolicies.PAGE_CACHE.getMode().name());
        directWritebacksListBox.setTogglerOn(DefaultPolicies.PAGE_CACHE
                .getEnableDirectWritebacksAsPrimitive());
    }

    @Override
    public void setData(PageCachePolicy policy) {

        // A null policy changes nothing. Null fields below leave their control as it is, so a
        // policy carrying only a mode keeps the current writebacks choice.
        if (policy == null) {
            return;
        }
        if (policy.getEnableDirectWritebacks() != null) {
            directWritebacksListBox.setTogglerOn(policy
                    .getEnableDirectWritebacks());
        }
        if (policy.getMode() != null) {
            pageCacheModeListBox.setSelectedValue(policy.getMode().name());
        }
    }

    @Override
    public String validate() {
        // No input is checked, so this always returns null.
        return null;
    }

    @Override
    public PageCachePolicy getPolicy() {
        PageCachePolicy.Builder builder = new PageCachePolicy.Builder();

        // The toggle state becomes the boolean. The mode value is turned back into the enum with
        // valueOf, which matches every entry because each one was added with name().
        builder.enableDirectWritebacks(directWritebacksListBox.isTogglerOn());
        builder.mode(PageCachePolicy.Mode.valueOf(pageCacheModeListBox
                .getSelectedValueAsString()));

        return builder.build();
    }

    /**
     * With no operator control here, this method and setOperatorValue do nothing.
     */
    @Override
    public void showOperator(boolean show) {

    }

    @Override
    public void setOperatorValue(String operatorValue) {

    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle configBlockStyle) {
        deleteLabel = new DeleteLabel();
        PolicyConfigBlockStyleEntryCell vpanel = new PolicyConfigBlockStyleEntryCell(
                MESSAGES.policyTitle(), MESSAGES.policyDescription(),
                deleteLabel);

        FlexTableExtended policyTable = new FlexTableExtended(0);
        vpanel.addWidget(policyTable);

        // Taking the current row count appends each entry below the previous one: the mode box
        // goes in the first free row and the writebacks box in the next.
        int row = policyTable.getRowCount();
        pageCacheModeListBox = new ListBoxExtended();
        pageCacheModeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        pageCacheModeListBox.addStyleName(APPStyle.getCss()
                .dialogBoxPolicyListBox());
        // Adds one entry per Mode constant, in declaration order, with text from PolicyUtils and
        // the constant's name as the value. A new Mode constant therefore appears here without any
        // change to this loop.
        for (PageCachePolicy.Mode element : PageCachePolicy.Mode.values()) {
            pageCacheModeListBox.addItem(PolicyUtils
                    .convertPaheCacheModeToMenuText(element), element.name());
        }

        DialogBoxEntry pageCacheBox = new DialogBoxEntry(
                MESSAGES.keepPageCache(), pageCacheModeListBox, FIRST_COLUMN_WIDTH);
        policyTable.setWidget(row, 0, pageCacheBox);

        row = policyTable.getRowCount();
        // The no and yes texts are the toggle's two choices; its state is read back through
        // isTogglerOn in getPolicy and set through setTogglerOn elsewhere.
        directWritebacksListBox = new ToggleListBox(MESSAGES.no(), MESSAGES.yes());
        directWritebacksListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        directWritebacksListBox.addStyleName(APPStyle.getCss()
                .dialogBoxPolicyListBox());
        DialogBoxEntry directWritebacksBox = new DialogBoxEntry(
                MESSAGES.directWritebacks(), directWritebacksListBox, FIRST_COLUMN_WIDTH);
        policyTable.setWidget(row, 0, directWritebacksBox);

        return vpanel;
    }

}
