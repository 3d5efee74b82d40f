/*
 * Edits the Peldavik registry addresses as one text field with a grey hint label below it, placed
 * inside a labelled dialog entry. setData joins a list into comma-separated text and getRegistries
 * splits that text back into a set, so a round trip keeps each address once but loses the order.
 * The field is the only state.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.dialog;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Edits the Peldavik registry as one text field holding an SRV record name or a comma-separated
 * host list.
 */
public class PeldavikStorageWidget extends Composite {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private TextBox peldavikRegistryField;

    public PeldavikStorageWidget(int widgetWidth, int labelWidth) {
        FlowPanel entries = new FlowPanel();
        // Two-row table: the text field in row 0 and the hint label directly under it in row 1.
        FlexTableExtended peldavikRegistry = new FlexTableExtended(0);

        peldavikRegistryField = new TextBox();
        peldavikRegistryField.addStyleName(APPStyle.getCss().inputField());
        peldavikRegistryField.getElement().getStyle().setWidth(widgetWidth, Style.Unit.PX);
        peldavikRegistry.setWidget(0, 0, peldavikRegistryField);

        Label comment = new Label(MESSAGES.comment());
        comment.addStyleName(APPStyle.getCss().label10_16_R_g());
        peldavikRegistry.setWidget(1, 0, comment);

        entries.add(new DialogBoxEntry(MESSAGES.peldavikRegistry(), peldavikRegistry, labelWidth));

        initWidget(entries);
    }

    /**
     * @param registryHosts - names or IPs
     */
    public void setData(@Nullable List<String> registryHosts) {
        if (registryHosts != null && !registryHosts.isEmpty()) {
            // Null entries are skipped, e.g. ["a:1", null, "b:2"] becomes "a:1, b:2".
            peldavikRegistryField.setText(Joiner.on(", ").skipNulls().join(registryHosts));
        } else {
            // Null or an empty list clears the field, so no text from an earlier call remains.
            peldavikRegistryField.setText("");
        }
    }

    @Nullable
    public Set<String> getRegistries() {
        // Empty text yields null rather than an empty set, so callers must handle null.
        if (peldavikRegistryField.getText() == null
                || peldavikRegistryField.getText().isEmpty()) {
            return null;
        }
        Set<String> registries = new HashSet<>();
        // Empty pieces are dropped before trimming, e.g. "a:1, b:2,a:1," gives {"a:1", "b:2"}: the
        // piece after the last comma is omitted, the others are trimmed and the repeated address
        // is stored once.
        for (String registry :
                Splitter.on(",").omitEmptyStrings().splitToList(peldavikRegistryField.getText())) {
            registries.add(registry.trim());
        }
        return registries;
    }

    public interface WidgetMessages extends Messages {

        @Description("List item")
        @DefaultMessage("Peldavik registry")
        String peldavikRegistry();

        @Description("List item")
        @DefaultMessage("SRV-record name OR comma-separated list of addresses (<hostname | IP>:<port>)")
        String comment();
    }
}
