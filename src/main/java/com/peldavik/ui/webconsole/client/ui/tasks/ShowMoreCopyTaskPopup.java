/*
 * Builds a one-button dialog that lists a task group's copy jobs, one CopyJobEntry per job,
 * ordered by job type. Each entry's go-to-target clicks are relayed to the popup's own observable,
 * so a caller registers once through addGoToTargetObserver instead of once per entry. When no
 * group name is given, the title falls back to a fixed message. A null or empty job list shows a
 * single notice instead of entries, and the button only hides the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.OneButtonDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Popup for showing more information about copy tasks.
 */
public class ShowMoreCopyTaskPopup extends OneButtonDialogBoxGeneric {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Relay point for the target clicks of every entry created in the constructor.
     */
    private Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    public ShowMoreCopyTaskPopup(String taskGroupName, List<Job> jobs,
                                 VolumeResolver volumeResolver,
                                 TenantResolver tenantResolver,
                                 ExternalStorageResolver externalStorageResolver,
                                 UserPrivileges userPrivileges) {
        super();

        super.setText(Strings.isNullOrEmpty(taskGroupName) ? MESSAGES.title() : taskGroupName);
        super.getButton().setText(SharedMessages.MESSAGES.close());

        // The early return leaves the dialog with only the notice label.
        if (jobs == null || jobs.isEmpty()) {
            Label label = new Label(MESSAGES.noCopyJobs());
            label.addStyleName(APPStyle.getCss().label14_16_R());
            super.addDialogEntry(label);
            return;
        }

        // Sorts the caller's own list in place, in the declaration order of Job.JobType. If
        // reading a type or its ordinal throws, for example on a null type, that pair compares as
        // equal.
        Collections.sort(jobs, new Comparator<Job>() {
            @Override
            public int compare(Job one, Job other) {
                try {
                    Job.JobType oneType = one.getJobType();
                    Job.JobType otherType = other.getJobType();
                    return oneType.ordinal() - otherType.ordinal();
                } catch (Exception e) {
                    return 0;
                }
            }
        });
        for (Job currJob : jobs) {
            // Links are enabled for every entry; whether one actually appears still depends on the
            // user's privileges and on the name resolving.
            CopyJobEntry jobEntry = new CopyJobEntry(currJob,
                    true, volumeResolver, tenantResolver, externalStorageResolver, userPrivileges);
            jobEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                @Override
                public void update(GoToTargetObserver.Target target) {
                    // Forwards the target unchanged, so the popup's observers receive the same
                    // object the entry published.
                    goToTargetObservable.notifyObservers(target);
                }
            });

            // style - widget
            jobEntry.addStyleName(APPStyle.getCss().label14_16_M());
            // Entries are kept between 500 and 700 pixels wide, and overflowWrap "anywhere" lets
            // long paths and URLs break inside that width.
            jobEntry.getElement().getStyle().setProperty("maxWidth", 700.0, Style.Unit.PX);
            jobEntry.getElement().getStyle().setProperty("minWidth", 500.0, Style.Unit.PX);
            jobEntry.getElement().getStyle().setProperty("overflowWrap", "anywhere");

            // margins
            jobEntry.getElement().getStyle().setMarginTop(-8.0, Style.Unit.PX);
            // The bottom margin comes from the shared row spacing of the app stylesheet.
            jobEntry.getElement().getStyle().setMarginBottom(APPStyle.getCss()
                    .marginBetweenConfigTableRows(), Style.Unit.PX);

            super.addDialogEntry(jobEntry);
        }
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return this.goToTargetObservable.registerObserver(observer);
    }

    @Override
    protected void processOnClick() {
        // The only button closes the dialog and does nothing else.
        hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        // Returns false for every key code.
        return false;
    }

    /**
     * Default English texts for the popup title and the empty-list notice.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Copy File Settings")
        @Description("Title")
        String title();

        @DefaultMessage("There are no copy/move/recode jobs")
        @Description("Message")
        String noCopyJobs();
    }
}
