/*
 * Shows the maintenance task list, meaning every task type except file copy and move, and only
 * root tasks. Construction and all list handling are passed to TaskListPresenter. This class
 * supplies two things: a copy of the current place as its state, and the request that filters the
 * task types.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.data.tasks.MaintenanceTaskDataCache;
import com.peldavik.ui.webconsole.client.state.MaintenanceTaskListState;
import com.peldavik.ui.webconsole.client.ui.tasks.MaintenanceTaskListView;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.tasks.GetTaskListRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MaintenanceTaskListPresenter extends TaskListPresenter<MaintenanceTaskListState> {
    /**
     * Built once when the class loads from all TaskType values, so any type other than COPY_FILES
     * and MOVE_FILES is included automatically.
     */
    private static final Collection<TaskType> MAINTENANCE_TASKS =
            Collections.unmodifiableList(Arrays.stream(TaskType.values())
                    .filter(tt -> (tt != TaskType.COPY_FILES && tt != TaskType.MOVE_FILES))
                    .collect(Collectors.toList()));

    @Inject
    public MaintenanceTaskListPresenter(MaintenanceTaskListView view,
            @MaintenanceTaskListView.MaintenanceTaskListWidget IsWidget widget,
            MaintenanceTaskDataCache dataCache, XssuiServiceAsync rpcService,
            VolumeResolver volumeResolver, GoToTargetObserver goToTargetObserver,
            PlaceController placeController, UserPrivileges userPrivileges,
            NotificationBar messageBar, RpcErrorHandler rpcErrorHandler) {
        super(view, widget, dataCache, rpcService, volumeResolver, goToTargetObserver,
                placeController, userPrivileges, messageBar, rpcErrorHandler);
    }

    @Override
    protected MaintenanceTaskListState getCurrentState(PlaceController placeController) {
        // Returns a copy so changes to the state do not alter the current place; the cast requires
        // the current place to be a MaintenanceTaskListState.
        return new MaintenanceTaskListState((MaintenanceTaskListState) placeController.getWhere());
    }

    @Override
    protected GetTaskListRequest createTaskListRequest() {
        // onlyRoots(true) keeps child tasks out of the list, and the type filter leaves out copy
        // and move tasks.
        return new GetTaskListRequest.Builder().onlyRoots(true).addAllTaskTypes(MAINTENANCE_TASKS)
                .build();
    }
}
