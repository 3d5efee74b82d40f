/*
 * Builds the editor panel for a client metadata cache policy, with two integer inputs for the
 * time-to-live in milliseconds of cached file metadata and of cached not-found results.
 * createPolicyWidget must run before the other methods, because it creates the boxes they use.
 * setData fills the boxes and also keeps the whole policy object. getPolicy uses that object to
 * carry the write-back cache flag, which has no control here, into the policy it builds. getPolicy
 * falls back to DefaultPolicies for any empty box, and for the flag when no policy was given.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.DefaultPolicies;
import com.peldavik.ui.webconsole.shared.policies.FileMetadataCachePolicy;

/**
 * Configure a policy that controls metadata caching through the client.
 *
 */
public class FileMetadataCachePolicyWidget extends PolicyWidget implements PolicyGeneric<FileMetadataCachePolicy> {

    private DeleteLabel deleteLabel;
    private IntegerBox cacheTtlMs;
    private IntegerBox negativeCacheTtlMs;
    /**
     * The last policy passed to setData, kept only to carry its write-back cache flag into
     * getPolicy; null means the default flag is used.
     */
    private FileMetadataCachePolicy policy;

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Client metadata cache")
        String policyTitle();

        @DefaultMessage("")
        String policyDescription();
        
        @DefaultMessage("Time-to-live of file metadata (ms)")
        @Description("Label for the metadata cache TTL")
        String cacheTtlMs();

        @DefaultMessage("Time-to-live of file-does-not-exist (ms)")
        @Description("Label for the negative cache TTL")
        String negativeCacheTtlMs();
    }


    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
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
        
        // add metadata cache TTL input
        int tableRow = table.getRowCount();
        
        cacheTtlMs = new IntegerBox();
        cacheTtlMs.addStyleName(APPStyle.getCss().inputField());
        cacheTtlMs.addStyleName(APPStyle.getCss().dialogBoxPolicyInputField());
        table.setWidget(tableRow, 0, new DialogBoxEntry(MESSAGES.cacheTtlMs(), cacheTtlMs,
            FIRST_COLUMN_WIDTH));

        // add negative cache TTL input
        tableRow = table.getRowCount();
        
        negativeCacheTtlMs = new IntegerBox();
        negativeCacheTtlMs.addStyleName(APPStyle.getCss().inputField());
        negativeCacheTtlMs.addStyleName(APPStyle.getCss().dialogBoxPolicyInputField());
        table.setWidget(tableRow, 1, negativeCacheTtlMs);
        table.setWidget(tableRow, 0, new DialogBoxEntry(MESSAGES.negativeCacheTtlMs(), negativeCacheTtlMs,
            FIRST_COLUMN_WIDTH));
        
        return outerPanel;
    }

    @Override
    public void setDefaults() {
        cacheTtlMs.setValue(DefaultPolicies.FILE_METADATA_CACHE.getCacheTtlMs());
        negativeCacheTtlMs.setValue(DefaultPolicies.FILE_METADATA_CACHE.getNegativeCacheTtlMs());
    }

    @Override
    public void setData(FileMetadataCachePolicy cachePolicy) {
        // Stored before the null check, so setData(null) also drops any earlier policy, and
        // getPolicy then uses the default write-back flag.
        this.policy = cachePolicy;
        if (cachePolicy == null) {
            return;
        }
        // A null TTL leaves the box's current value in place, such as one set earlier by
        // setDefaults.
        if (cachePolicy.getCacheTtlMs() != null) {
            cacheTtlMs.setValue(cachePolicy.getCacheTtlMs());
        }
        if (cachePolicy.getNegativeCacheTtlMs() != null) {
            negativeCacheTtlMs.setValue(cachePolicy.getNegativeCacheTtlMs());
        }
    }

    @Override
    public String validate() {
        // No range check is done; getPolicy replaces an empty box with the default instead.
        return null;
    }

    @Override
    public FileMetadataCachePolicy getPolicy() {
        FileMetadataCachePolicy.Builder builder = new FileMetadataCachePolicy.Builder();
        // IntegerBox.getValue gives null for empty or unparsable text; e.g. if the first box is
        // cleared, the built policy gets the default cache TTL from DefaultPolicies.
        builder.cacheTtlMs(
            cacheTtlMs.getValue() != null ? cacheTtlMs.getValue() : DefaultPolicies.FILE_METADATA_CACHE.getCacheTtlMs());
        builder.negativeCacheTtlMs(negativeCacheTtlMs.getValue() != null ? negativeCacheTtlMs.getValue()
                : DefaultPolicies.FILE_METADATA_CACHE.getNegativeCacheTtlMs());
        // Sets the default first, then overwrites it with the stored policy's flag when setData
        // received a non-null policy; that flag is passed through as it is.
        builder.enableWriteBackCache(DefaultPolicies.FILE_METADATA_CACHE.getEnableWriteBackCache());
        if (policy != null) {
            builder.enableWriteBackCache(policy.getEnableWriteBackCache());
        }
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
