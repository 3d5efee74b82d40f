/*
 * Renders one copy job as a vertical panel of up to three rows. The first is a sentence naming the
 * source and, for copy, move and push jobs, the destination. The second, when present, lists the
 * file filters, and the third, when present, states what happens if the destination file already
 * exists. The constructor builds everything in one pass from the Job, using the injected resolvers
 * to turn volume and storage ids into display names. A volume or storage name becomes a link only
 * when targets are enabled, the name resolves and the user holds the required privilege. A click
 * is published as a go-to-target event to observers registered through addGoToTargetObserver.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;

import java.util.List;

/**
 * Displays copy file settings
 */
public class CopyJobEntry extends Composite {

    /**
     * Created by GWT deferred binding; its methods fill the {0} and {1} placeholders of the
     * default messages declared at the end of this class.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Shared by every click handler built in createJobTargetEntry; handlers publish a target here
     * instead of navigating themselves.
     */
    private Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private TenantResolver tenantResolver;
    private VolumeResolver volumeResolver;
    private ExternalStorageResolver externalStorageResolver;
    private UserPrivileges userPrivileges;
    /**
     * Master switch for links: when false, volume names and storage ids are always shown as plain
     * escaped text, whatever the user's privileges.
     */
    private boolean enableTargets;

    /**
     * The fields must be assigned before createJobTargetEntry runs, because it reads the
     * resolvers, the privileges and enableTargets. A job with a create behavior or job type the
     * switches do not handle makes the constructor throw IllegalStateException, so no widget is
     * produced.
     */
    public CopyJobEntry(Job job,
                        boolean enableTargets,
                        VolumeResolver volumeResolver,
                        TenantResolver tenantResolver,
                        ExternalStorageResolver externalStorageResolver,
                        UserPrivileges userPrivileges) {
        this.enableTargets = enableTargets;
        this.tenantResolver = tenantResolver;
        this.volumeResolver = volumeResolver;
        this.externalStorageResolver = externalStorageResolver;
        this.userPrivileges = userPrivileges;

        FlowPanel panel = new FlowPanel();

        CompositeSpan panelSpan = createJobTargetEntry(job);
        // Keeps an empty span out of the panel.
        if (!panelSpan.isEmpty()) {
            panel.add(panelSpan);
        }

        String filtersStr = "";
        // A null or empty filter list leaves filtersStr empty, so no filter row is added.
        if (job.getFilters() != null && !job.getFilters().isEmpty()) {
            List<String> filterStr = Lists.newArrayList();
            for (Filter filter : job.getFilters()) {
                // Sanity checks
                if (filter == null
                        || filter.getType() == null
                        || filter.getOperator() == null) {
                    // A filter without a type or an operator is left out of the text instead of
                    // being rendered.
                    continue;
                }

                // Each filter's readable text is escaped here because the joined message is
                // rendered as HTML by the HTML widget below.
                filterStr.add(SafeHtmlUtils.htmlEscape(TaskUtils.convertToHumanReadable(filter)));
            }
            // Example: two filters that render as A and B give "Restrict to files with: A and B".
            filtersStr = MESSAGES.restrictToFiles(Joiner.on(" and ").join(filterStr));
        }
        if (!filtersStr.isEmpty()) {
            HTML html = new HTML(filtersStr);
            panel.add(html);
        }

        String createBehaviorStr = "";
        // Without destination settings or a create behavior there is no behavior row.
        if (job.getDestinationFileSettings() != null
                && job.getDestinationFileSettings().getCreateBehavior() != null) {
            // Each known behavior maps to a fixed phrase inside the ifFileExists template; for
            // example, OVERWRITE_EXISTING_FILE gives "If file exists: overwrite".
            switch (job.getDestinationFileSettings().getCreateBehavior()) {
                case FAIL_IF_FILE_EXISTS:
                    createBehaviorStr = MESSAGES.ifFileExists("fail (don't overwrite)");
                    break;
                case OVERWRITE_EXISTING_FILE:
                    createBehaviorStr = MESSAGES.ifFileExists("overwrite");
                    break;
                case OVERWRITE_EXISTING_FILE_IF_OLDER:
                    createBehaviorStr = MESSAGES.ifFileExists("overwrite if source file is newer");
                    break;
                default:
                    // A create behavior without a case here makes construction fail instead of
                    // just omitting the row.
                    throw new IllegalStateException("Unknown create behavior: " +
                            job.getDestinationFileSettings().getCreateBehavior());
            }
        }
        if (!createBehaviorStr.isEmpty()) {
            HTML html = new HTML(createBehaviorStr);
            panel.add(html);
        }

        // initWidget makes the finished panel this Composite's root widget; it has to run once,
        // after all rows are added.
        initWidget(panel);
    }

    /**
     * Observers are notified only from the link click handlers built in createJobTargetEntry.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return this.goToTargetObservable.registerObserver(observer);
    }

    /**
     * The source part is chosen in a fixed order: Peldavik volume, then S3 bucket, then a fallback
     * text. Only COPY, MOVE and PUSH get a destination part. getSource() and getDestination() are
     * dereferenced without null checks.
     */
    private CompositeSpan createJobTargetEntry(Job job) {
        // Entries are appended in reading order, so the sequence of append calls below is the
        // order in which the text appears.
        CompositeSpan.Builder panelSpan = new CompositeSpan.Builder();

        // The job type chooses the verb in the source text and decides whether a destination part
        // follows.
        final Job.JobType jobType = job.getJobType();
        if (job.getSource().getPeldavik() != null) {
            final String sourceVolumeUuid = job.getSource().getPeldavik().getVolume();
            final String sourceVolumeName = volumeResolver.getVolumeName(sourceVolumeUuid);
            // A null name from the resolver means the volume is not known here, which disables the
            // link even when the privileges would allow it.
            boolean volumeExists = sourceVolumeName != null;
            // The fully qualified name, not the plain resolved name, is what the user sees, both
            // in the link and in the plain-text fallback.
            String sourceFullyQualifiedVolumeName =
                    VolumeUtils.getFullyQualifiedVolumeName(sourceVolumeUuid, this.tenantResolver,
                            this.volumeResolver);

            // The lower-cased enum name, for example "copy" for COPY, goes through
            // Tools.capitalizeFirstLetter. " volume" is then added for RECODE and PULL, and "
            // from" for every other type.
            String jobSourceTextEntry = Tools.capitalizeFirstLetter(jobType.name().toLowerCase())
                    .concat(jobType == Job.JobType.RECODE || jobType == Job.JobType.PULL
                            ? " volume" : " from");
            // The trailing &nbsp separates the verb from the volume name that follows.
            panelSpan.appendTextEntryAsSpan(jobSourceTextEntry.concat("&nbsp"));

            // All three conditions are needed for a link: targets enabled, the volume name
            // resolved, and FULL or READONLY access to volumes.
            if (enableTargets && volumeExists
                    && userPrivileges.hasAccessToFeature(
                    UserPrivileges.UiFeature.VOLUMES,
                    UserPrivileges.AccessType.FULL,
                    UserPrivileges.AccessType.READONLY)) {
                panelSpan.appendClickableTextEntry(
                        Tools.toClickableLabelHtml(sourceFullyQualifiedVolumeName),
                        new ClickHandler() {
                            @Override
                            public void onClick(ClickEvent clickEvent) {
                                // Carries the volume uuid rather than the display name, so the
                                // receiver navigates by id.
                                goToTargetObservable.notifyObservers(
                                        new GoToTargetObserver.Target(
                                                GoToTargetObserver.TargetType.VOLUME,
                                                sourceVolumeUuid));
                            }
                        });
            } else {
                // Escaped because the span entries are supplied as HTML text.
                panelSpan.appendTextEntryAsSpan(SafeHtmlUtils.htmlEscape(sourceFullyQualifiedVolumeName));
            }

            // Example: path "/a/b" appends ": /a/b"; a null or empty path appends nothing.
            if (!Strings.isNullOrEmpty(job.getSource().getPeldavik().getPath())) {
                panelSpan.appendTextEntryAsSpan(": "
                        + SafeHtmlUtils.htmlEscape(job.getSource().getPeldavik().getPath()));
            }
            // Example: snapshot version 3 appends " (snapshot v. 3)".
            if (job.getSource().getPeldavik().getSnapshotVersion() != null) {
                panelSpan.appendTextEntryAsSpan(
                        " (snapshot v. " + SafeHtmlUtils.htmlEscape(
                                String.valueOf(job.getSource().getPeldavik().getSnapshotVersion())) + ")");
            }

        } else if (job.getSource().getS3Bucket() != null) {
            // An S3 source shows the bucket URL with its prefix and the access key id, both
            // escaped; none of this text is clickable.
            panelSpan.appendTextEntryAsSpan(
                    Tools.capitalizeFirstLetter(jobType.name().toLowerCase())
                            + " from "
                            +  MESSAGES.fromExternalS3(
                            SafeHtmlUtils.htmlEscape(job.getSource().getS3Bucket().getUrlWithPrefix()),
                            SafeHtmlUtils.htmlEscape(job.getSource().getS3Bucket().getAccessKeyId())));
        } else {
            // no more info for source, so only adding text
            panelSpan.appendTextEntryAsSpan("&nbsp undetermined source");
        }

        // Recode and pull jobs stop after the source text, copy, move and push jobs add a
        // destination, and any other type throws.
        switch (jobType) {
            case RECODE:
            case PULL:
                break;
            case COPY:
            case MOVE:
            case PUSH:
                // Destination kinds are tried in a fixed order: S3 bucket, Azure container,
                // external storage id, then volume. Only the first one present is shown, and if
                // none is set no destination text is added.
                if (job.getDestination().getS3Bucket() != null) {
                    panelSpan.appendTextEntryAsSpan("&nbsp"
                            + MESSAGES.toExternalS3(
                            SafeHtmlUtils.htmlEscape(job.getDestination().getS3Bucket().getUrl()),
                            SafeHtmlUtils.htmlEscape(job.getDestination().getS3Bucket().getAccessKeyId())));
                } else if (job.getDestination().getAzureContainer() != null) {
                    panelSpan.appendTextEntryAsSpan("&nbsp"
                            + MESSAGES.toExternalAzure(SafeHtmlUtils.htmlEscape(
                            job.getDestination().getAzureContainer().getUrl())));
                } else if (!Strings.isNullOrEmpty(job.getDestination().getExternalStorageLocationUuid())) {
                       panelSpan.appendTextEntryAsSpan("&nbsp to external storage location &nbsp");

                       // A null name from the resolver disables the link.
                       String storageName = this.externalStorageResolver
                               .getStorageName(job.getDestination().getExternalStorageLocationUuid());
                       // Unlike volumes, LIMITED_ACTIONS access is also enough to make the storage
                       // location clickable.
                       if (enableTargets
                               && storageName != null
                               && userPrivileges.hasAccessToFeature(
                               UserPrivileges.UiFeature.EXTERNAL_STORAGE_LOCATION,
                               UserPrivileges.AccessType.FULL,
                               UserPrivileges.AccessType.READONLY,
                               UserPrivileges.AccessType.LIMITED_ACTIONS)) {
                           panelSpan.appendClickableTextEntry(Tools.toClickableLabelHtml(storageName),
                                 new ClickHandler() {
                                     @Override
                                     public void onClick(ClickEvent clickEvent) {
                                         // Publishes the storage location id with the
                                         // EXTERNAL_STORAGE_LOCATIONS target type.
                                         goToTargetObservable.notifyObservers(
                                                 new GoToTargetObserver.Target(
                                                         GoToTargetObserver.TargetType.EXTERNAL_STORAGE_LOCATIONS,
                                                         job.getDestination().getExternalStorageLocationUuid()));
                                     }
                                 });
                       } else {
                           // Without a link, the raw id is shown instead of the resolved name,
                           // even when a name was found.
                           panelSpan.appendTextEntryAsSpan(SafeHtmlUtils.htmlEscape(
                                   job.getDestination().getExternalStorageLocationUuid()));
                       }
                  } else if (job.getDestination().getPeldavik() != null) {
                    final String destVolumeUuid = job.getDestination().getPeldavik().getVolume();
                    String destFullyQualifiedVolumeName =
                            VolumeUtils.getFullyQualifiedVolumeName(destVolumeUuid, this.tenantResolver,
                                    this.volumeResolver);
                    final String destPeldavikVolume = this.volumeResolver.getVolumeName(destVolumeUuid);
                    boolean volumeExists = destPeldavikVolume != null;
                    // Used only to strip the volume from the front of the destination path; it
                    // falls back to the uuid when no name resolves.
                    String destPeldavikVolumeToDisplay = (destPeldavikVolume != null) ?
                            destPeldavikVolume : destVolumeUuid;

                    panelSpan.appendTextEntryAsSpan("&nbspto&nbsp");

                    // Example: registries ["r1", null, "r2"] give "r1, r2/" in front of the volume
                    // name, because nulls are skipped.
                    if (job.getDestination().getPeldavik().getRegistries() != null &&
                            !job.getDestination().getPeldavik().getRegistries().isEmpty()) {
                        panelSpan.appendTextEntryAsSpan(SafeHtmlUtils.htmlEscape(Joiner.on(", ").skipNulls()
                                .join(job.getDestination().getPeldavik().getRegistries()).concat("/")));
                    }
                    // Same gate as for the source volume: targets enabled, name resolved, and FULL
                    // or READONLY access to volumes.
                    if (enableTargets && volumeExists
                            && userPrivileges.hasAccessToFeature(
                            UserPrivileges.UiFeature.VOLUMES,
                            UserPrivileges.AccessType.FULL,
                            UserPrivileges.AccessType.READONLY)) {
                        panelSpan.appendClickableTextEntry(
                                Tools.toClickableLabelHtml(destFullyQualifiedVolumeName),
                                new ClickHandler() {
                                    @Override
                                    public void onClick(ClickEvent clickEvent) {
                                        goToTargetObservable.notifyObservers(
                                                new GoToTargetObserver.Target(
                                                        GoToTargetObserver.TargetType.VOLUME,
                                                        destVolumeUuid));
                                    }
                                });
                    } else if (!destFullyQualifiedVolumeName.isEmpty()) {
                        // When no link is allowed and the qualified name is empty, no volume text
                        // is shown at all.
                        panelSpan.appendTextEntryAsSpan(SafeHtmlUtils.htmlEscape(destFullyQualifiedVolumeName));
                    }

                    // Trace: with display name "vol1" and sanitized path "/vol1/dir", the second
                    // branch strips "/vol1" to leave "/dir". The text is then "//dir", which the
                    // "//" replacement turns into ": /dir".
                    String destQSPath =
                            Job.getSanitizedPeldavikPath(job.getDestination().getPeldavik().getPath());
                    if (destQSPath.startsWith(destPeldavikVolumeToDisplay)) {
                        destQSPath = destQSPath.replace(destPeldavikVolumeToDisplay, "");
                    } else if (destQSPath.startsWith("/" + destPeldavikVolumeToDisplay)) {
                        destQSPath = destQSPath.replace("/" + destPeldavikVolumeToDisplay, "");
                    }
                    // An empty remainder, for example a path that held only the volume name, adds
                    // no path text.
                    if (!destQSPath.isEmpty()) {
                        String destPathText = "/" + destQSPath;
                        panelSpan.appendTextEntryAsSpan(": "
                                + SafeHtmlUtils.htmlEscape(destPathText.replace("//", "/")));
                    }
                }
                break;
            default:
                // Any job type not listed above makes construction fail.
                throw new IllegalStateException("Unknown job type: " + jobType);
        }

        return panelSpan.build();
    }

    /**
     * GWT i18n message templates; the callers escape every argument that comes from job data
     * before passing it in.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Restrict to files with: {0}")
        @Description("Composed message")
        String restrictToFiles(String filters);

        @DefaultMessage("If file exists: {0}")
        @Description("Composed message")
        String ifFileExists(String behavior);

        @DefaultMessage("to external S3 storage location {0} (key id: {1})")
        @Description("Composed message")
        String toExternalS3(String s3Bucket, String key);

        @DefaultMessage("external S3 storage location {0} (key id: {1})")
        @Description("Composed message")
        String fromExternalS3(String s3Bucket, String key);

        @DefaultMessage("to external Azure object storage location {0}")
        @Description("Composed message")
        String toExternalAzure(String container);
    }
}
