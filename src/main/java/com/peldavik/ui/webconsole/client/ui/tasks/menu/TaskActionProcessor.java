/*
 * Turns task-menu commands into actions: confirmed operations on tasks, navigation to a task's
 * target, a browser download of a task's error file, or opening a copy-job dialog. processAction
 * works out which enum the menu key's string belongs to, filters the selected task keys against
 * taskMap, and hands them to one of three handlers. Results leave only through four Observables
 * that callers subscribe to with the add...Observer methods, and events from the dialogs are
 * relayed into them. setProcessor must supply taskMap before any task operation runs, since the
 * filters and handlers read it. The copy-job dialog stays in a field while open, so snapshot lists
 * fetched after a snapshot-list request can be passed back through setSnapshotsForDialog.
 */
package com.peldavik.ui.webconsole.client.ui.tasks.menu;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.tasks.ActionOnTaskDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy.DataMoverDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.DownloadURL;
import com.peldavik.ui.webconsole.shared.SubjectList;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Processes commands given by the task menu.
 * <p>
 * Some of commands make a request to start a new task (e.g. copy job).
 * Such requests are passed on by notifying the observers accordingly.
 */
public class TaskActionProcessor implements ActionProcessable {

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Task")
        @Description("Title for menu")
        String task();

        @DefaultMessage("Cancel")
        @Description("Menu item")
        String cancel();

        @DefaultMessage("Retry")
        @Description("Menu item")
        String retry();

        @DefaultMessage("Resume")
        @Description("Menu item")
        String resume();

        @DefaultMessage("Show target")
        @Description("Menu item")
        String showTarget();

        @DefaultMessage("Download error file")
        @Description("Menu item")
        String downloadErrorFile();
    }

    /**
     * Created once when the class loads and shared by every instance.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Emits the confirmed action from an ActionOnTaskDialogBox opened for cancel, retry or resume.
     */
    private final Observable<ActionOnTasks> actionOnTaskObservable = Observable.createObservable();
    /**
     * Emits new-task requests coming from the copy-job dialog.
     */
    private final Observable<CreateTaskRequest> createTaskObservable = Observable.createObservable();
    /**
     * Emits the copy-job dialog's requests for a snapshot list; the reply is expected back through
     * setSnapshotsForDialog.
     */
    private final Observable<String> requestSnapshotListObservable = Observable.createObservable();
    /**
     * Emits the navigation target resolved for a task's "show target" command.
     */
    private Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    /**
     * Maps each selected key to its task details; keys missing from it are skipped by the task
     * handlers and dropped by both filters.
     */
    private Map<String, TaskInfo> taskMap;

    private UserPrivileges userPrivileges;
    private VolumeResolver volumeResolver;

    /**
     * Non-null only after a copy-job dialog has been opened here and before its close handler
     * runs; opening another copy job replaces the reference.
     */
    private DataMoverDialogBox dataMoverDialogBox;

    public TaskActionProcessor(UserPrivileges userPrivileges, VolumeResolver volumeResolver) {
        this.userPrivileges = userPrivileges;
        this.volumeResolver = volumeResolver;
    }

    public HandlerRegistration addActionOnTasksObserver(Observer<ActionOnTasks> observer) {
        return actionOnTaskObservable.registerObserver(observer);
    }

    public HandlerRegistration addCreateTaskObserver(Observer<CreateTaskRequest> observer) {
        return createTaskObservable.registerObserver(observer);
    }

    public HandlerRegistration addRequestSnapshotListObserver(Observer<String> observer) {
        return requestSnapshotListObservable.registerObserver(observer);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    /**
     * Snapshots that arrive while no copy-job dialog is open are dropped without error, for
     * example a reply that comes back after the user closed the dialog.
     */
    public void setSnapshotsForDialog(String uuid, List<VolumeSnapshot> snapshots, boolean isVolume) {
        if (dataMoverDialogBox != null) {
            dataMoverDialogBox.setSnapshots(uuid, snapshots, isVolume);
        }
    }

    /**
     * Stores the caller's map reference, so later changes the caller makes to that map are seen by
     * the next action.
     */
    public void setProcessor(Map<String, TaskInfo> taskMap) {
        this.taskMap = taskMap;
    }

    @Override
    public void processAction(MenuKey menuKey, String id) {
        // Wraps the single id in a one-element set so both entry points share the same dispatch
        // and filtering.
        processAction(menuKey, Sets.newHashSet(id));
    }

    @Override
    public void processAction(MenuKey menuKey, Set<String> selectedTaskKeys) {
        // The key string is tested against three enums in turn; the first match picks the handler,
        // and a key found in none of them does nothing.
        if (Tools.isInEnum(menuKey.getKey(), TaskActionKeys.OperationOnTask.class)) {
            TaskActionKeys.OperationOnTask operation = TaskActionKeys.OperationOnTask.valueOf(menuKey.getKey());

            // The filter keeps only tasks whose status group allows this operation; copying the
            // lazy filtered view into a new set evaluates it once against the current taskMap.
            processOperationOnTask(operation, Sets.newHashSet(filterSelection(selectedTaskKeys, operation)));
        } else if(Tools.isInEnum(menuKey.getKey(), TaskActionKeys.OperationTaskContext.class)) {
            TaskActionKeys.OperationTaskContext operation = TaskActionKeys.OperationTaskContext.valueOf(menuKey.getKey());

            // For context operations the filter only drops keys not found in taskMap.
            processOperationTaskContext(operation, Sets.newHashSet(filterSelection(selectedTaskKeys, operation)));
        } else if (Tools.isInEnum(menuKey.getKey(), VolumeActionKeys.OperationTypeCopyJob.class)) {
            // Copy jobs ignore the selection; the dialog starts with an empty list.
            processOperationTypeCopyJob(VolumeActionKeys.OperationTypeCopyJob.valueOf(menuKey.getKey()));
        }
    }

    /**
     * Builds one id/label pair per known task, using the task type's name as the label, and opens
     * a confirmation dialog; nothing is emitted until the dialog reports a result, and an empty
     * selection still opens the dialog with an empty set.
     */
    private void processOperationOnTask(TaskActionKeys.OperationOnTask operation, Set<String> selectedSet) {
        Set<IdNamePair> selectedForDialog = Sets.newHashSet();
        boolean isHealthManagerTask = false;

        for (String selectedKey : selectedSet) {
            TaskInfo selectedItem = this.taskMap.get(selectedKey);
            if (selectedItem == null) {
                continue;
            }
            // A single health-manager task among the selection is enough to set the flag for the
            // whole dialog.
            if (selectedItem.getOwnerTypeOrDefault() == TaskInfo.OwnerType.HEALTH_MANAGER) {
                isHealthManagerTask = true;
            }
            selectedForDialog.add(new IdNamePair(selectedKey, selectedItem.getTaskType().name()));
        }
        // The dialog instance isn't stored; its ActionOnTasks result is relayed unchanged to this
        // class's observers.
        new ActionOnTaskDialogBox(Tools.convertOperationOnTaskToActionType(operation),
                selectedForDialog, isHealthManagerTask)
                .addActionOnTasksObserver(new Observer<ActionOnTasks>() {
                    @Override
                    public void update(ActionOnTasks value) {
                        actionOnTaskObservable.notifyObservers(value);
                    }
                });
    }

    /**
     * Both context commands expect a non-empty selection and use only the first key the set's
     * iterator yields, so with several keys the one used follows HashSet iteration order.
     */
    private void processOperationTaskContext(TaskActionKeys.OperationTaskContext operation, Set<String> selectedSet) {
        switch (operation) {
            case GO_TO_TARGET:
                TaskInfo selectedItem = this.taskMap.get(selectedSet.iterator().next());
                if (selectedItem == null) {
                    return;
                }

                // The task's scope subjects are sorted into these lists by subject type so
                // getTarget can judge how many candidates of each kind exist.
                List<String> selectedDevices = new ArrayList<>();
                List<String> selectedVolumes = new ArrayList<>();
                List<String> selectedUnformattedDevices = new ArrayList<>();
                List<String> selectedSnapshots = new ArrayList<>();
                List<String> selectedServices = new ArrayList<>();

                // Scopes with a null or empty subject list are skipped before the type switch,
                // TASK subjects are ignored, and any other unlisted type throws.
                for (SubjectList scope : selectedItem.getScope()) {
                    List<String> subjects = scope.getSubjectIds();
                    if (subjects != null && !subjects.isEmpty()) {
                        switch (scope.getType()) {
                            case DEVICE:
                                selectedDevices.addAll(subjects);
                                break;
                            case VOLUME:
                                selectedVolumes.addAll(subjects);
                                break;
                            case SERVICE:
                                selectedServices.addAll(subjects);
                                break;
                            case UNFORMATTED_DEVICE:
                                selectedUnformattedDevices.addAll(subjects);
                                break;
                            case SNAPSHOT:
                                selectedSnapshots.addAll(subjects);
                                break;
                            case TASK:
                                break;
                            default:
                                throw new IllegalStateException("Unsupported subject type");
                        }
                    }
                }

                // getTarget returns null when no single target fits, and in that case no
                // notification is sent.
                GoToTargetObserver.Target target = getTarget(selectedItem, selectedDevices, selectedVolumes,
                        selectedServices, selectedSnapshots, selectedUnformattedDevices);

                if (target != null) {
                   goToTargetObservable.notifyObservers(target);
                }
                break;
            case DOWNLOAD_ERROR_FILE:
                TaskInfo essentialTaskInfo = this.taskMap.get(selectedSet.iterator().next());
                if (essentialTaskInfo == null) {
                    return;
                }

                // Navigates the current page to the download URL; the target is chosen by whether
                // the task has subtasks, e.g. a task with two subtask ids asks for
                // SUPERTASK_ERROR_ITEMS, while a null or empty subtask list asks for
                // SUBTASK_ERROR_ITEMS.
                Window.Location.replace(URL.encode(
                    new DownloadURL.Builder()
                        .addRequestQuery(DownloadURL.RequestType.TASK.name())
                        .addUuidQuery(essentialTaskInfo.getTaskId())
                        .addTargetQuery((essentialTaskInfo.getSubTaskIdList() != null && !essentialTaskInfo.getSubTaskIdList().isEmpty())
                            ? DownloadURL.TaskTargetType.SUPERTASK_ERROR_ITEMS.name()
                            : DownloadURL.TaskTargetType.SUBTASK_ERROR_ITEMS.name())
                        .build().getURL()
                ));
                break;
            default:
                // Any context operation added to the enum without a case here fails loudly instead
                // of being ignored.
                throw new IllegalStateException("Unknown task context operation: " + operation);
        }
    }

    /**
     * Opens a fresh copy-job dialog and relays its create-task and snapshot-list events through
     * this class's observables; the field is set before the observers are attached so snapshot
     * replies can reach the dialog.
     */
    private void processOperationTypeCopyJob(VolumeActionKeys.OperationTypeCopyJob operationType) {
        dataMoverDialogBox = new DataMoverDialogBox(
                operationType, new ArrayList<>(),
                volumeResolver, userPrivileges);
        dataMoverDialogBox.addCreateTaskRequestObserver(new Observer<CreateTaskRequest>() {
            @Override
            public void update(CreateTaskRequest value) {
                createTaskObservable.notifyObservers(value);
            }
        });
        dataMoverDialogBox.addRequestSnapshotListObserver(new Observer<String>() {
            @Override
            public void update(@Nullable String value) {
                // The requested value is passed on as is, including null.
                requestSnapshotListObservable.notifyObservers(value);
            }
        });
        dataMoverDialogBox.addCloseHandler(new CloseHandler<PopupPanel>() {
            @Override
            public void onClose(CloseEvent<PopupPanel> event) {
                // Clearing the field on close makes setSnapshotsForDialog stop forwarding to the
                // hidden dialog.
                dataMoverDialogBox = null;
            }
        });
    }

    /**
     * Returns a lazy Guava view whose predicate runs when the result is iterated, reading taskMap
     * at that moment; a null operation returns the input unfiltered. With CANCEL, for example, a
     * key is kept only if it is in taskMap and TaskActionEnabler.canBeCancelled accepts its status
     * group.
     */
    private Iterable<String> filterSelection(Set<String> selectedSubjects, final TaskActionKeys.OperationOnTask operation) {
        if (operation == null) {
            return selectedSubjects;
        }

        return Iterables.filter(selectedSubjects, new Predicate<String>() {
            @Override
            public boolean apply(String uuid) {
                TaskInfo taskInfo = taskMap.get(uuid);
                if (taskInfo == null) {
                    return false;
                }
                switch (operation) {
                    case CANCEL:
                        return TaskActionEnabler.canBeCancelled(taskInfo.getTaskStatusGroup());
                    case RESUME:
                        return TaskActionEnabler.canBeResumed(taskInfo.getTaskStatusGroup());
                    case RETRY:
                        return TaskActionEnabler.canBeRetried(taskInfo.getTaskStatusGroup());
                    default:
                        // Guards against on-task operations added to the enum without a status
                        // check here.
                        throw new IllegalStateException("Unknown on-task operation: " + operation);
                }
            }
        });
    }

    /**
     * Unlike the on-task overload, task status is not considered: a key is kept exactly when
     * taskMap has an entry for it.
     */
    private Iterable<String> filterSelection(Set<String> selectedSubjects, final TaskActionKeys.OperationTaskContext operation) {
        if (operation == null) {
            return selectedSubjects;
        }

        return Iterables.filter(selectedSubjects, new Predicate<String>() {
           @Override
           public boolean apply(String uuid) {
               TaskInfo taskInfo = taskMap.get(uuid);
               if (taskInfo == null) {
                   return false;
               }

               return true;
           }
        });
    }

    /**
     * Works in two stages: first it rejects scopes that offer more than one possible target for
     * the task type, then it maps the task type to a target kind and takes the first id from the
     * matching list. For example SCRUB with volumes [v1] gives VOLUME v1, SCRUB with [v1, v2]
     * gives null, and SCRUB with no volumes but devices [d1] gives DEVICE d1.
     */
    @Nullable
    private static GoToTargetObserver.Target getTarget(TaskInfo taskInfo, List<String> selectedDevices,
            List<String> selectedVolumes, List<String> selectedServices, List<String> selectedSnapshots,
            List<String> selectedUnformattedDevices) {
        // A has flag means the list is non-null and non-empty; a hasMultiple flag means it holds
        // more than one id.
        final boolean hasDevice = !Tools.isCollectionNullOrEmpty(selectedDevices);
        final boolean hasVolume = !Tools.isCollectionNullOrEmpty(selectedVolumes);
        final boolean hasService = !Tools.isCollectionNullOrEmpty(selectedServices);
        final boolean hasSnapshot = !Tools.isCollectionNullOrEmpty(selectedSnapshots);
        final boolean hasUnformattedDevice = !Tools.isCollectionNullOrEmpty(selectedUnformattedDevices);
        final boolean hasMultipleDevices = (selectedDevices != null && selectedDevices.size() > 1);
        final boolean hasMultipleVolumes = (selectedVolumes != null && selectedVolumes.size() > 1);
        // No single target can be shown for these scopes
        if ((taskInfo.getTaskType() == TaskInfo.TaskType.ENFORCE_PLACEMENT || taskInfo.getTaskType() == TaskInfo.TaskType.CATCH_UP ||
                taskInfo.getTaskType() == TaskInfo.TaskType.REGENERATE) &&
                (hasVolume && hasDevice || (hasVolume && selectedVolumes.size() > 1) || (hasDevice && selectedVolumes.size() > 1) || hasUnformattedDevice) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.SCRUB && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.RETENTION_CLEANUP && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.UPDATE_FILE_SIZES && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.CLEANUP && hasMultipleDevices) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.MAKE_DEVICE && selectedUnformattedDevices != null && selectedUnformattedDevices.isEmpty()) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.REBALANCE_DATA_DEVICES && hasMultipleDevices) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.FSTRIM && hasMultipleDevices) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.ERASE_VOLUMES && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.DELETE_FILES_IN_VOLUMES && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.ERASE_SNAPSHOTS && selectedSnapshots != null && selectedSnapshots.size() > 1) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.COPY_FILES && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.MOVE_FILES && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.RECODE_FILES && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.PUSH_DATA && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.PULL_DATA && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.TIERING && hasMultipleVolumes) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.RELEASE_ROLLOUT && selectedServices != null && selectedServices.size() > 1) ||
                (taskInfo.getTaskType() == TaskInfo.TaskType.UPDATE_DATABASE_SCHEMA && hasMultipleVolumes)) {
            // A null result tells the caller to skip the navigation notification.
            return null;
        }

        switch (taskInfo.getTaskType()) {
            case REBALANCE_METADATA_DEVICES:
                // Metadata rebalancing never has a single target to show.
                return null;
            case DRAIN:
            case REBALANCE_DATA_DEVICES:
            case CLEANUP:
            case FSTRIM:
                // DRAIN is not checked in the stage above, so for it the first device is taken
                // even when several are listed.
                return new GoToTargetObserver.Target(GoToTargetObserver.TargetType.DEVICE, selectedDevices.get(0));
            case SCRUB:
            case ENFORCE_PLACEMENT:
            case UPDATE_FILE_SIZES:
            case CATCH_UP:
            case REGENERATE:
                // A volume is preferred over a device when both are present and the stage above
                // let the scope through.
                if (hasVolume) {
                    return new GoToTargetObserver.Target(GoToTargetObserver.TargetType.VOLUME, selectedVolumes.get(0));
                } else if (hasDevice) {
                    return new GoToTargetObserver.Target(GoToTargetObserver.TargetType.DEVICE, selectedDevices.get(0));
                } else {
                    return null;
                }
            case COPY_FILES:
            case MOVE_FILES:
            case RECODE_FILES:
            case ERASE_VOLUMES:
            case PUSH_DATA:
            case PULL_DATA:
            case TIERING:
            case RETENTION_CLEANUP:
            case UPDATE_DATABASE_SCHEMA:
                // These task types can only point at a volume; a scope with no volume gives no
                // target.
                if (hasVolume) {
                    return new GoToTargetObserver.Target(GoToTargetObserver.TargetType.VOLUME, selectedVolumes.get(0));
                } else {
                    return null;
                }
            case RELEASE_ROLLOUT:
                if (hasService) {
                    return new GoToTargetObserver.Target(GoToTargetObserver.TargetType.SERVICE, selectedServices.get(0));
                } else {
                    return null;
                }
            case ERASE_SNAPSHOTS:
                if (hasSnapshot) {
                    // The target is the volume that owns the first snapshot, derived from the
                    // snapshot subject id; a null or empty volume id gives no target.
                    String targetVolume = Tools.getVolumeUuidFromSnapshotSubject(selectedSnapshots.get(0));
                    if (Strings.isNullOrEmpty(targetVolume)) {
                        return null;
                    }
                    return new GoToTargetObserver.Target(GoToTargetObserver.TargetType.VOLUME, targetVolume);
                } else {
                    return null;
                }
            case MAKE_DEVICE:
                // The first unformatted device is used; scopes whose unformatted-device list is
                // empty were already turned away above.
                return new GoToTargetObserver.Target(GoToTargetObserver.TargetType.UNFORMATTED_DEVICE,
                    selectedUnformattedDevices.get(0));
            default:
                // Every task type must be listed in this switch, so a new TaskType constant needs
                // its own case here.
                throw new IllegalStateException("Unsupported task type");
        }
    }
}
