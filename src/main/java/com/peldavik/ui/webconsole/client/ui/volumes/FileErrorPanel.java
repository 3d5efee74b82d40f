/*
 * Shows how many files of a tenant or volume have errors. When the count is positive it shows a
 * sentence with a warning icon and a download link for the error list; otherwise it shows a "no
 * file errors" label. setData rebuilds the container on every call. The download URL is computed
 * only when the link is clicked, by mapping the target type to a tenant or volume URL builder.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;

public class FileErrorPanel extends Composite {
    public final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Single root panel; setData clears it before adding its one child.
     */
    private FlowPanel container;

    public FileErrorPanel() {
        container = new FlowPanel();
        initWidget(container);
    }

    public void setData(final long numFileWithErrors, final GoToTargetObserver.TargetType targetType, final String targetId) {
        container.clear();
        // Zero and negative counts both take the "no file errors" branch.
        if (numFileWithErrors > 0) {
            final CompositeSpan.Builder builder = new CompositeSpan.Builder();
            // The message selects on both the formatted count and the target type: count 1 with
            // VOLUME gives "1 file on this volume has errors", and 5 with TENANT matches
            // "other|TENANT".
            builder.appendTextEntryAsSpan(MESSAGES.fileErrors(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                    .format(numFileWithErrors), targetType)
                    + "&nbsp" + SharedIcons.WARNING_SQUARE_ICON.asString() + "&nbsp(");
            builder.appendClickableTextEntry(Tools.decorateAsClickableHtml("download"), new ClickHandler() {

                @Override
                public void onClick(ClickEvent event) {
                    event.preventDefault();

                    // The URL is resolved at click time, so a target type other than TENANT or
                    // VOLUME throws only when the link is clicked, not in setData.
                    Window.Location.replace(generateDownloaudUrl(targetType, targetId));
                }
            });
            builder.appendTextEntryAsSpan(")");

            CompositeSpan fileErrorCountSpan = builder.build();
            fileErrorCountSpan.addStyleName(APPStyle.getCss().label12_16_M());
            container.add(fileErrorCountSpan);
        } else {
            Label labelNoFileErrors = new Label(MESSAGES.noFileErrors());
            labelNoFileErrors.addStyleName(APPStyle.getCss().label12_16_M());
            container.add(labelNoFileErrors);
        }
    }

    /**
     * Maps TENANT and VOLUME to their URL builders; every other type falls through to the
     * exception below.
     */
    private static String generateDownloaudUrl(GoToTargetObserver.TargetType type, String targetId) {
        switch (type) {
        case TENANT:
            return VolumeUtils.generateTenantFilesErrorListDownloadUrl(targetId);
        case VOLUME:
            return VolumeUtils.generateVolumeFilesErrorListDownloadUrl(targetId);
        default:
            break;
        }
        throw new IllegalStateException("Unsupported target type: " + type);
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("{0} files have errors")
        @AlternateMessage({ "other|TENANT",
                "{0} files on this tenant have errors", "other|VOLUME",
                "{0} files on this volume have errors", "1|TENANT",
                "1 file on this tenant has errors", "1|VOLUME",
                "1 file on this volume has errors" })
        String fileErrors(@Select String fileCount, @Select GoToTargetObserver.TargetType targetType);

        @DefaultMessage("no file errors")
        @Description("Label")
        String noFileErrors();
    }
}
