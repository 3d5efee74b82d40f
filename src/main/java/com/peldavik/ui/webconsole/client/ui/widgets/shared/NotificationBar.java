/*
 * Combines a message area and a progress bar in one popup. The message area holds a clickable
 * current message bar and a newest-first history list capped at LIMIT_FOR_MESSAGES entries.
 * showMessage fills the message area and starts a shared timer that collapses it again unless the
 * user has expanded it with show(true). setProgress tracks unfinished ActionProgress objects in a
 * map, shows aggregate counts after a one second delay, and turns each completed action into a
 * message. The two areas share no state except that completions flow from setProgress into
 * showMessage.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Shows different types of messages during data updates and might show the last
 * messages in the list.
 * 
 */
@Singleton
public class NotificationBar extends PopupPanel {

    /**
     * GWT.create builds these from the default texts, filling the numbered placeholders by
     * argument position; progressMultiple uses argument {2} twice.
     */
    public static interface WidgetMessages extends Messages {

        @DefaultMessage("No messages yet.")
        @Description("Message if no messages are available.")
        String noMessages();

        @DefaultMessage("{0} elapsed since last failure message.")
        @Description("Message if no messages are available.")
        String lastFailure(String elapsedTime);

        @DefaultMessage("{0} in progress: {1} of {2} requests finished, {3} failed.")
        @Description("Message if no messages are available.")
        String progressSingle(String domainDescription, int finished, int total, int failed);

        @DefaultMessage("{0} actions with totally {2} targets are in progress: {1} of {2} finished, {3} failed.")
        @Description("Message if no messages are available.")
        String progressMultiple(int domainDescriptionCount, int finished, int total, int failed);

        @DefaultMessage("{0} completed: {1} of {2} requests finished, {3} failed.")
        @Description("Message if no messages are available.")
        String completed(String domainDescription, int finished, int total, int failed);
    }

    /**
     * Mutable progress record for one action. The caller adds each target's outcome and passes the
     * same object to setProgress again. Both target lists are created on first use, so their
     * getters return null until a target of that kind has been added.
     */
    public static class ActionProgress {
        private String id;
        private String key;
        private int targetCount;
        private List<String> succeededTargets;
        private List<String> failedTargets;

        /**
         * @param description
         *            key for this action
         * @param targetCount
         *            number of targets of this action
         */
        public ActionProgress(String description, int targetCount) {
            this.key = description;
            this.targetCount = targetCount;
            // A random id keeps two actions with the same key apart in the progress map.
            id = Tools.uuid();
        }

        public void addSuccessTarget(String target) {
            if (succeededTargets == null) {
                succeededTargets = new ArrayList<>();
            }
            succeededTargets.add(target);
        }

        public void addFailedTarget(String target) {
            if (failedTargets == null) {
                failedTargets = new ArrayList<>();
            }
            failedTargets.add(target);
        }

        public String getKey() {
            return key;
        }

        public int getTargetCount() {
            return targetCount;
        }

        public List<String> getSucceededTargets() {
            return succeededTargets;
        }

        public List<String> getFailedTargets() {
            return failedTargets;
        }

        public String getIdentifier() {
            return key + ":" + id;
        }

        /**
         * The check is exact equality: for example, targetCount 3 with 2 succeeded and 1 failed
         * gives 2 + 1 == 3, so the action is complete. A targetCount of 0 counts as complete
         * immediately.
         */
        public boolean completed() {
            return (failedTargets == null ? 0 : failedTargets.size())
                    + (succeededTargets == null ? 0 : succeededTargets.size()) == targetCount;
        }

    }

    public static interface Resources extends ClientBundle {
        @Source("css/NotificationBar.css")
        Css css();

        public static interface Css extends CssResource {
            String popupPanel();

            String messagePanel();

            String currentMessageBar();

            String messageListPanel();

            String currentMessage();

            String closeIcon();

            String progressBar();

            String progressMessage();
        }
    }

    /**
     * Selects the status icon and the auto-hide delay, and for FAILURE also the red history entry
     * and an update of the last failure time.
     */
    public static enum MessageType {
        FAILURE, STATUS
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Delay before the shared timer collapses the bar: 200 seconds after a failure, 1 second after
     * a status message.
     */
    private static final int SHOW_TIME_FAILURE_IN_MS = 200 * 1000;
    private static final int SHOW_TIME_STATUS_IN_MS = 1 * 1000;

    /**
     * After this time the user is shown how long ago the last failure occurred.
     */
    private static final int FAILURE_STATUS_ACTIVITY_DURATION_IN_MS = 3 * 60 * 1000;

    /**
     * Upper bound on history entries; setMessages drops the oldest entry once it is exceeded.
     */
    private static final int LIMIT_FOR_MESSAGES = 30;

    /**
     * One shared auto-hide timer, rescheduled by each showMessage and cancelled by show and by the
     * close button.
     */
    private Timer timer;
    // Holds the message part
    private FlowPanel messagingPanel;
    // Current clickable message bar holding message and control buttons
    private HorizontalPanel currentMessagePanel;
    // Holds the list
    private FlowPanel messageListPanel;
    private HTML currentMessage;

    private HorizontalPanel progressBar;

    /**
     * Type of the most recent setMessages call; show reuses it when it redraws the placeholder
     * text.
     */
    private MessageType messageType;
    private boolean isExpanded;
    /**
     * Zero means no non-empty failure message has been recorded yet.
     */
    private long lastFailureTimeInMs;
    /**
     * Number of history entries as counted by setMessages; zero makes show(true) display the
     * no-messages text.
     */
    private int numberOfMessages;

    private HTML progressMessage;

    /**
     * Unfinished actions keyed by ActionProgress.getIdentifier; completed actions are removed.
     */
    private Map<String, ActionProgress> progressMap = new HashMap<>();

    /**
     * Delays showing the progress bar so that actions finishing within a second never make it
     * appear.
     */
    private Timer progressBarShowTimer;

    static {
        CSS.ensureInjected();
    }

    @Inject
    public NotificationBar() {

        super.addStyleName(CSS.popupPanel());

        final FlowPanel fp = new FlowPanel();
        messagingPanel = new FlowPanel();
        messagingPanel.addStyleName(CSS.messagePanel());
        // Hidden until the first showMessage call.
        messagingPanel.setVisible(false);
        fp.add(messagingPanel);

        currentMessagePanel = new HorizontalPanel();
        currentMessagePanel.addStyleName(CSS.currentMessageBar());
        currentMessagePanel.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Clicking the current message bar toggles between the expanded list and the
                // collapsed state.
                show(!isExpanded);
            }
        }, ClickEvent.getType());
        messagingPanel.add(currentMessagePanel);

        currentMessage = new HTML();
        currentMessage.addStyleName(APPStyle.getCss().label16_18_M());
        currentMessage.addStyleName(CSS.currentMessage());
        currentMessagePanel.add(currentMessage);

        HTML closeButton = new HTML(new SafeHtmlBuilder().append(SharedIcons.CLOSE).toSafeHtml());
        closeButton.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Stops the click from also reaching the message bar's own handler, which would
                // toggle it open again.
                event.stopPropagation();
                showNotification(false);
                isExpanded = false;
                // Drops any pending auto-hide, since the bar is already closed.
                timer.cancel();
            }
        }, ClickEvent.getType());
        closeButton.addStyleName(CSS.closeIcon());
        currentMessagePanel.add(closeButton);

        messageListPanel = new FlowPanel();
        messageListPanel.addStyleName(CSS.messageListPanel());
        messageListPanel.addStyleName(APPStyle.getCss().label12_16_R());
        messageListPanel.setVisible(false);
        messagingPanel.add(messageListPanel);

        timer = new Timer() {
            @Override
            public void run() {
                // Collapses the message area unless the user expanded it; an expanded list stays
                // open.
                showNotification(isExpanded);
            }
        };

        // Progressbar for operations that might take a while
        progressBar = new HorizontalPanel();
        progressBar.addStyleName(CSS.progressBar());
        // don't show this bar yet it might not be necessary
        progressBar.setVisible(false);

        fp.add(progressBar);

        progressMessage = new HTML("&nbsp");
        progressBar.add(progressMessage);
        progressMessage.addStyleName(APPStyle.getCss().label14_16_M());
        progressMessage.addStyleName(CSS.progressMessage());

        HTML progressCloseButton = new HTML(new SafeHtmlBuilder().append(SharedIcons.CLOSE).toSafeHtml());
        progressCloseButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // Don't hide normal messages
                progressBar.setVisible(false);
            }
        });

        progressCloseButton.addStyleName(CSS.closeIcon());
        progressBar.add(progressCloseButton);

        progressBarShowTimer = new Timer() {
            @Override
            public void run() {
                progressBar.setVisible(true);
            }
        };

        super.setWidget(fp);
        hide();
    }

    /**
     * Shows this message for a certain amount of time with the given message type. The bar will be
     * hidden afterwards if the method {@link #show(boolean)} was not called. Note that the current
     * message will be shown on the top of the list and the other messages will be moved one below.
     * The maximum list size for messages is also delimited by {@link #LIMIT_FOR_MESSAGES}
     * messages.
     * 
     * @param message
     *            message to show.
     * @param messageType
     *            message type.
     */
    public void showMessage(final String message, final MessageType messageType) {
        messagingPanel.setVisible(true);
        setMessages(message, messageType, true);

        timer.cancel();
        // Cancelling first makes the newest message's delay replace any earlier one instead of
        // running alongside it.
        timer.schedule(messageType == MessageType.FAILURE ? SHOW_TIME_FAILURE_IN_MS
                : SHOW_TIME_STATUS_IN_MS);

    }

    /**
     * Updates the progress bar with the given action. A completed action is reported with
     * {@link #showMessage(String, MessageType)} and removed from the progress bar. The progress
     * bar is shown after a short delay and hidden when no actions are in progress anymore.
     */
    public void setProgress(ActionProgress progress) {
        // A completed action is reported as FAILURE if at least one target failed, otherwise as
        // STATUS.
        if (progress.completed()) {
            this.showMessage(MESSAGES.completed(
                            progress.getKey(),
                            progress.getSucceededTargets() == null ? 0 : progress
                                    .getSucceededTargets().size(),
                            progress.getTargetCount(),
                            progress.getFailedTargets() == null ? 0 : progress.getFailedTargets()
                                    .size()),
                    progress.getFailedTargets() == null ? MessageType.STATUS : MessageType.FAILURE);
            // Removing an identifier that was never stored, such as an action complete on its
            // first call, changes nothing.
            progressMap.remove(progress.getIdentifier());
        } else {
            progressMap.put(progress.getIdentifier(), progress);
        }

        // No pending actions left: hide the bar, reset its text and cancel a delayed show that has
        // not fired yet.
        if (progressMap.isEmpty()) {
            progressBar.setVisible(false);
            progressMessage.setHTML("&nbsp");
            progressBarShowTimer.cancel();
        } else {
            // An already running delay is kept, so frequent updates do not keep pushing back the
            // moment the bar appears.
            if (!progressBarShowTimer.isRunning()) {
                progressBarShowTimer.schedule(1000);
            }

            // Example: action A has 3 targets with 1 succeeded, and action B has 2 targets with 1
            // failed. This gives total 5, finished 1, failed 1, and two entries in keys.
            List<String> keys = new ArrayList<>();
            int total = 0;
            int finished = 0;
            int failed = 0;
            for (ActionProgress p : progressMap.values()) {
                keys.add(p.getKey());
                total += p.getTargetCount();
                finished += p.getSucceededTargets() == null ? 0 : p.getSucceededTargets().size();
                failed += p.getFailedTargets() == null ? 0 : p.getFailedTargets().size();
            }

            // keys has one entry per pending action, not per distinct key, so two actions with the
            // same key use the multiple-actions text.
            if (keys.size() == 1) {
                progressMessage.setHTML((new SafeHtmlBuilder())
                        .append(new SafeHtmlBuilder().append(SharedIcons.SPINNER).toSafeHtml())
                        .appendHtmlConstant("<span style=\"margin-left:24px;margin-right:24px;\">")
                        .append(SimpleHtmlSanitizer.sanitizeHtml(
                                MESSAGES.progressSingle(keys.get(0), finished, total, failed)))
                        .appendHtmlConstant("</span>").toSafeHtml());
            } else {
                progressMessage.setHTML((new SafeHtmlBuilder())
                        .append(new SafeHtmlBuilder().append(SharedIcons.SPINNER).toSafeHtml())
                        .appendHtmlConstant("<span style=\"margin-left:24px;margin-right:24px;\">")
                        .appendHtmlConstant(
                                MESSAGES.progressMultiple(keys.size(), finished, total, failed))
                        .appendHtmlConstant("</span>").toSafeHtml());
            }
        }
    }

    public void hideProgress() {
        progressBar.setVisible(false);
    }

    /**
     * Shows the notification with the message list when expanded, hides it otherwise.
     */
    public void show(boolean expand) {
        // Expanding with an empty history shows the no-messages text. Otherwise, a failure more
        // than three minutes ago is reported as the time elapsed since it, and in all other cases
        // the placeholder is drawn with the last message type's icon.
        if (expand && numberOfMessages == 0) {
            setMessages(MESSAGES.noMessages(), MessageType.STATUS, false);
        } else {
            long currentTime = System.currentTimeMillis();
            long duration = currentTime - lastFailureTimeInMs;
            // Example: a failure 200000 ms ago exceeds the 180000 ms limit, so the elapsed time is
            // shown instead of the placeholder.
            if (lastFailureTimeInMs != 0L && duration > FAILURE_STATUS_ACTIVITY_DURATION_IN_MS) {
                setMessages(MESSAGES.lastFailure(Tools.formatMillisecondsLongForm(duration)),
                        MessageType.STATUS, false);
            } else {
                // An empty message makes setMessages draw the text "Messages".
                setMessages("", messageType, false);
            }
        }
        showNotification(expand);
        // Also cancels the auto-hide, so an explicitly chosen state stays until the user or the
        // next showMessage changes it.
        isExpanded = expand;
        timer.cancel();
    }

    /**
     * Hides the notification message.
     */
    public void hideMessage() {
        showNotification(false);
    }

    /**
     * @return true if it was previously shown expanded and false if it was previously shown
     *         collapsed.
     */
    public boolean isExpanded() {
        return isExpanded;
    }

    /**
     * Sets the current state with the given information
     * 
     * @param addToPanel
     *            whether this message should stay in the list of messages. Current message will be
     *            set in any case.
     */
    private void setMessages(String message, MessageType messageType, boolean addToPanel) {
        this.messageType = messageType;
        long currentTimeInMs = System.currentTimeMillis();
        // Only a non-empty failure message updates the last failure time, so the "" passed by show
        // never resets it.
        if (messageType == MessageType.FAILURE && message != null && !message.isEmpty()) {
            lastFailureTimeInMs = currentTimeInMs;
        }
        // The current message text is sanitized before it is put into the HTML, and an empty or
        // null message is replaced by "Messages".
        currentMessage.setHTML((new SafeHtmlBuilder()).append(getStatusIcon(messageType))
                .appendHtmlConstant("<span style=\"margin-left:24px;margin-right:24px;\">")
                .append(SimpleHtmlSanitizer.sanitizeHtml(
                        message == null || message.isEmpty() ? "Messages" : message))
                .appendHtmlConstant("</span>").toSafeHtml());

        if (addToPanel) {
            // History entries carry a medium-format timestamp; String.valueOf turns a null message
            // into the text "null".
            HTML previousMessage = new HTML(new SafeHtmlBuilder().appendEscaped(
                    "[" + Tools.formatToDateMedium(currentTimeInMs) + "] - ")
                    .append(SimpleHtmlSanitizer.sanitizeHtml(String.valueOf(message)))
                    .toSafeHtml());
            if (messageType == MessageType.FAILURE) {
                previousMessage.getElement().getStyle().setColor(APPStyle.getCss().red());
            }
            // Inserting at index 0 keeps the newest entry on top.
            messageListPanel.insert(previousMessage, 0);
        }
        // Each call adds at most one entry, so removing the last widget once brings the list back
        // to the limit.
        numberOfMessages = messageListPanel.getWidgetCount();
        if (numberOfMessages > LIMIT_FOR_MESSAGES) {
            messageListPanel.remove(numberOfMessages - 1);
        }
    }

    private static SafeHtml getStatusIcon(final MessageType messageType) {
        // The two defined types map to an error or success icon; any other value throws.
        switch (messageType) {
            case FAILURE:
                return SharedIcons.ERROR_CIRCLE;
            case STATUS:
                return SharedIcons.SUCCESS_CIRCLE;
            default:
                throw new IllegalStateException("Unknown message type " + messageType);
        }
    }

    /**
     * Shows or hide the notification.
     */
    private void showNotification(final boolean show) {
        // Hiding messagingPanel also hides the current message bar inside it, not just the history
        // list.
        messagingPanel.setVisible(show);
        messageListPanel.setVisible(show);
    }
}
