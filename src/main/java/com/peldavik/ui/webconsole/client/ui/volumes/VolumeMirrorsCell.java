/*
 * Shows a volume's mirrors as one line of status text under a title, with a link that opens a
 * dialog for managing them. setData rebuilds that line from a list of VolumeMirror. It turns each
 * mirror's age since it was last seen into a HeartBeat, then picks a localized message by that
 * value and, for several mirrors, by how many of them are stale. Links open a fresh
 * ManageVolumeMirrorsDialogBox through createDialog, and its unregister notifications are passed
 * on to observers registered on this cell, so callers listen here rather than on each dialog.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.mirror.ManageVolumeMirrorsDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.mirror.MirrorEntry;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.mirror.MirrorEntry.HeartBeat;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class VolumeMirrorsCell extends Composite {

    public interface WidgetMessages extends Messages {
        @Description("Button")
        @DefaultMessage("Disconnect...")
        String disconnect();

        @Description("Message")
        @AlternateMessage({
                "OVER_HOUR",
                "Volume "
                        + "\"{0}\" on cluster \"{1}\":&nbsp&nbsp<font color=\"#FABC2C\"><i class=\"fas fa-circle fa-xs\"></i></font> unavalable since more than one hour.",
                "OVER_DAY",
                ("Volume "
                        + "\"{0}\" on cluster \"{1}\":&nbsp&nbsp<font color=\"#EE4549\"><i class=\"fas fa-circle fa-xs\"></i></font> unavalable since more than one day."),
                "UNDER_HOUR",
                ("Volume "
                        + "\"{0}\" on cluster \"{1}\":&nbsp&nbsp<font color=\"#3BB537\"><i class=\"fas fa-circle fa-xs\"></i></font> available")
        })
        @DefaultMessage("Volume \"{0}\" on cluster \"{1}\"")
        String mirrorEntry(String mirrorVolumeUuid, String mirrorClusterUuid, @Select HeartBeat heartBeat);

        @Description("Message")
        @AlternateMessage({
                "=1|OVER_HOUR",
                ("The volume has {0} mirrors:&nbsp&nbsp<font color=\"#FABC2C\"><i class=\"fas fa-circle " +
                        "fa-xs\"></i></font> {1} mirror is unavalable since one hour."
                ),
                "other|OVER_HOUR",
                ("The volume has {0} mirrors:&nbsp&nbsp<font color=\"#FABC2C\"><i class=\"fas fa-circle " +
                        "fa-xs\"></i></font> {1} mirrors are unavalable since one hour."
                ),
                "=1|OVER_DAY",
                ("The volume has {0} mirrors:&nbsp&nbsp<font color=\"#EE4549\"><i " +
                        "class=\"fas fa-circle fa-xs\"></i></font> {1} mirror is unavalable " +
                        "since one day."
                ),
                "other|OVER_DAY",
                ("The volume has {0} mirrors:&nbsp&nbsp<font color=\"#EE4549\"><i " +
                        "class=\"fas fa-circle fa-xs\"></i></font> {1} mirrors are unavalable " +
                        "since one day."
                ),
                "other|UNDER_HOUR",
                ("The volume has {0} mirrors:&nbsp&nbsp<font color=\"#3BB537\"><i " +
                        "class=\"fas fa-circle fa-xs\"></i></font> all mirrors are available"
                ),

        })
        @DefaultMessage("The volume has {0} mirrors")
        String multipleMirrors(int mirrorSize, @PluralCount int count, @Select HeartBeat heartBeat);

        /**
         * Used when every mirror shares the same stale state, so the text needs no separate count
         * of unavailable mirrors.
         */
        @Description("Message")
        @AlternateMessage({
                "OVER_HOUR",
                ("<font color=\"#FABC2C\"><i class=\"fas fa-circle fa-xs\"></i></font> The volume has {0} mirrors, which are unavalable since more than one hour."
                ),
                "OVER_DAY",
                ("<font color=\"#EE4549\"><i class=\"fas fa-circle fa-xs\"></i></font> The volume has {0} mirrors, which are unavalable since more than one day.")
        })
        @DefaultMessage("The volume has {0} mirrors")
        String multipleMirrorsUnavailable(int mirrorSize, @Select HeartBeat heartBeat);
    }

    /**
     * Created once through deferred binding and shared by every cell.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private FlowPanel widgetPanel;
    /**
     * Fed only by dialogs built in createDialog; each list a dialog sends is forwarded unchanged
     * to the observers registered here.
     */
    private final Observable<List<UnregisterVolumeMirrorRequest>> unregisterVolumeMirrorsObservable =
            Observable.createObservable();

    private VolumeResolver volumeResolver;

    /**
     * Set by setData to the volume uuid of the last mirror in a multi-mirror list. The click
     * handlers read it when clicked, not when built, so they see the value from the latest setData
     * call.
     */
    String volumeUuid;

    /**
     * Builds a fixed layout: a gray title label above widgetPanel, which setData fills; width sets
     * the outer panel's width in pixels.
     */
    public VolumeMirrorsCell(String title, int width, int marginToLeft, int marginToBottom,
                             VolumeResolver volumeResolver) {
        this.volumeResolver = volumeResolver;

        FlowPanel mainPanel = new FlowPanel();
        mainPanel.getElement().getStyle().setWidth(width, Style.Unit.PX);
        mainPanel.getElement().getStyle().setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryRows(),
                Style.Unit.PX);
        mainPanel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndRightLabel(),
                Style.Unit.PX);

        Label titleLabel = new Label(title);
        titleLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
        titleLabel.getElement().getStyle().setColor(APPStyle.getCss().gray1());
        titleLabel.getElement().getStyle().setPaddingBottom(3, Style.Unit.PX);
        mainPanel.add(titleLabel);

        // Kept as a field so setData can clear and refill the status line without touching the
        // title.
        this.widgetPanel = new FlowPanel();
        this.widgetPanel.addStyleName(APPStyle.getCss().label12_16_M());
        mainPanel.add(this.widgetPanel);

        initWidget(mainPanel);
    }

    public HandlerRegistration addUnregisterVolumeMirrorsObserver(
            Observer<List<UnregisterVolumeMirrorRequest>> observer) {
        return unregisterVolumeMirrorsObservable.registerObserver(observer);
    }

    public void setData(final List<VolumeMirror> volumeMirrors) {
        // Clearing first means a null or empty list leaves only the title, and each call replaces
        // the earlier status line instead of adding to it.
        this.widgetPanel.clear();
        if (volumeMirrors == null || volumeMirrors.isEmpty()) {
            return;
        }

        // One timestamp for all mirrors, so every age is measured against the same instant.
        long currentTimestampMillis = System.currentTimeMillis();

        if (volumeMirrors.size() == 1) {
            VolumeMirror mirror = volumeMirrors.get(0);
            // Age is now minus last seen; a mirror last seen 90 minutes ago, for example, passes
            // 5,400,000 ms.
            HeartBeat heartBeat = MirrorEntry.convertToHeartBeat(
                    currentTimestampMillis - mirror.getLastSeenTimestampMillis());

            CompositeSpan.Builder compositeSpanBuilder = new CompositeSpan.Builder();

            // A single mirror gets a Disconnect link only when its HeartBeat is not UNDER_HOUR; a
            // fresh mirror shows just its status text.
            if (heartBeat != HeartBeat.UNDER_HOUR) {
                String message =
                        MESSAGES.mirrorEntry(mirror.getMirrorVolumeUuid(), mirror.getMirrorClusterUuid(), heartBeat);
                // The appended non-breaking-space entity separates the message from the link added
                // after it.
                message += "&nbsp";

                compositeSpanBuilder.appendTextEntryAsSpan(message);

                compositeSpanBuilder.appendClickableTextEntry(
                        Tools.decorateAsClickableHtml(MESSAGES.disconnect()),
                        new ClickHandler() {
                            @Override
                            public void onClick(ClickEvent clickEvent) {
                                // The dialog gets a list holding only this one mirror; the handler
                                // uses the captured local mirror, not the volumeUuid field.
                                clickEvent.preventDefault();
                                createDialog(mirror.getVolumeUuid(), volumeResolver)
                                        .setData(mirror.getVolumeUuid(), Arrays.asList(mirror), false);
                            }
                        });
            } else {
                String message =
                        MESSAGES.mirrorEntry(mirror.getMirrorVolumeUuid(), mirror.getMirrorClusterUuid(), heartBeat);
                compositeSpanBuilder.appendTextEntryAsSpan(message);
            }
            this.widgetPanel.add(compositeSpanBuilder.build());
        } else {
            // Each mirror adds to at most one of the two counters, and mirrorSize ends equal to
            // volumeMirrors.size().
            int mirrorSize = 0;
            int oneDayCount = 0;
            int oneHourCount = 0;

            for (VolumeMirror mirror : volumeMirrors) {
                this.volumeUuid = mirror.getVolumeUuid();
                mirrorSize++;
                HeartBeat heartBeat = MirrorEntry.convertToHeartBeat(
                        currentTimestampMillis - mirror.getLastSeenTimestampMillis());
                if (heartBeat == HeartBeat.OVER_DAY) {
                    oneDayCount++;
                } else if (heartBeat == HeartBeat.OVER_HOUR) {
                    oneHourCount++;
                }
            }

            CompositeSpan.Builder compositeSpanBuilder = new CompositeSpan.Builder();

            // OVER_DAY outranks OVER_HOUR. With 3 mirrors, 1 over a day and 2 over an hour, the
            // call is multipleMirrors(3, 1, OVER_DAY), which picks the "=1|OVER_DAY" text; hourly
            // counts are shown only when no mirror is over a day.
            if (oneDayCount > 0 || oneHourCount > 0) {
                if (oneDayCount > 0) {
                    // The count-free message is used only when every mirror is over a day: 2 of 2
                    // gives multipleMirrorsUnavailable(2, OVER_DAY), while 2 of 3 gives
                    // multipleMirrors(3, 2, OVER_DAY).
                    if (mirrorSize == oneDayCount) {
                        String message =
                                MESSAGES.multipleMirrorsUnavailable(mirrorSize, HeartBeat.OVER_DAY);
                        message += "&nbsp";
                        compositeSpanBuilder.appendTextEntryAsSpan(message);
                    } else {
                        String message =
                                MESSAGES.multipleMirrors(mirrorSize, oneDayCount, HeartBeat.OVER_DAY);
                        message += "&nbsp";
                        compositeSpanBuilder.appendTextEntryAsSpan(message);
                    }
                } else {
                    if (mirrorSize == oneHourCount) {
                        String message =
                                MESSAGES.multipleMirrorsUnavailable(mirrorSize, HeartBeat.OVER_HOUR);
                        message += "&nbsp";
                        compositeSpanBuilder.appendTextEntryAsSpan(message);
                    } else {
                        String message =
                                MESSAGES.multipleMirrors(mirrorSize, oneHourCount, HeartBeat.OVER_HOUR);
                        message += "&nbsp";
                        compositeSpanBuilder.appendTextEntryAsSpan(message);
                    }
                }

                // Any stale mirror adds a Disconnect link, and it opens the dialog with the whole
                // list, not just the stale mirrors.
                String message = MESSAGES.disconnect();
                compositeSpanBuilder.appendClickableTextEntry(Tools.decorateAsClickableHtml(message),
                        new ClickHandler() {
                            @Override
                            public void onClick(ClickEvent clickEvent) {
                                clickEvent.preventDefault();
                                createDialog(volumeUuid, volumeResolver)
                                        .setData(volumeUuid, volumeMirrors, false);
                            }
                        });
            } else {

                // No mirror is stale here, so oneHourCount is 0 and the text comes from the
                // "other|UNDER_HOUR" variant; the period before the space ends that sentence.
                String message = MESSAGES.multipleMirrors(mirrorSize, oneHourCount, HeartBeat.UNDER_HOUR);
                message += ".&nbsp";

                compositeSpanBuilder.appendTextEntryAsSpan(message);

                // This link opens the same dialog as Disconnect, with the full list.
                message = ("Show more...");
                compositeSpanBuilder.appendClickableTextEntry(Tools.decorateAsClickableHtml(message),
                        new ClickHandler() {
                            @Override
                            public void onClick(ClickEvent clickEvent) {
                                clickEvent.preventDefault();
                                createDialog(volumeUuid, volumeResolver).setData(volumeUuid,
                                        volumeMirrors, false);
                            }
                        });
            }
            this.widgetPanel.add(compositeSpanBuilder.build());
        }
    }

    /**
     * Each click builds a new dialog and wires its unregister notifications into this cell's
     * observable, so observers on the cell receive requests from every dialog opened. The caller
     * then passes the data in through setData.
     */
    private ManageVolumeMirrorsDialogBox createDialog(String volumeUuid, VolumeResolver volumeResolver) {
        final ManageVolumeMirrorsDialogBox dialog = new ManageVolumeMirrorsDialogBox(volumeUuid, volumeResolver);
        dialog.addUnregisterVolumeMirrorsObserver(new Observer<List<UnregisterVolumeMirrorRequest>>() {
            @Override
            public void update(@Nullable List<UnregisterVolumeMirrorRequest> unregisterVolumeMirrorRequestList) {
                unregisterVolumeMirrorsObservable.notifyObservers(unregisterVolumeMirrorRequestList);
            }
        });

        return dialog;
    }
}
