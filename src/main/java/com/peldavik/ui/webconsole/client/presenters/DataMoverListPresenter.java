/*
 * Lists data mover tasks by reusing TaskListPresenter with all its dependencies passed through
 * unchanged. It supplies two hooks: the current place as a DataMoverListState, and a request for
 * root tasks limited to file copy and move types.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.data.tasks.DataMoverDataCache;
import com.peldavik.ui.webconsole.client.state.DataMoverListState;
import com.peldavik.ui.webconsole.client.ui.tasks.DataMoverListView;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.tasks.GetTaskListRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import javax.inject.Singleton;

/**
 * Presenter that shows the data mover tasks.
 */
@Singleton
public class DataMoverListPresenter extends TaskListPresenter<DataMoverListState> {
    /**
     * A fixed, unmodifiable set of the task types this page lists. Every request built below
     * shares it.
     */
    private static final Collection<TaskInfo.TaskType> DATA_MOVER_TASKS =
        Collections.unmodifiableSet(EnumSet.of(TaskInfo.TaskType.COPY_FILES, TaskInfo.TaskType.MOVE_FILES));

    @Inject
    public DataMoverListPresenter(
            DataMoverListView view,
            @DataMoverListView.DataMoverListWidget IsWidget widget,
            DataMoverDataCache dataCache,
            XssuiServiceAsync rpcService,
            VolumeResolver volumeResolver,
            GoToTargetObserver goToTargetObserver,
            PlaceController placeController,
            UserPrivileges userPrivileges,
            NotificationBar notificationPanel,
            RpcErrorHandler rpcErrorHandler) {
        super(view, widget, dataCache, rpcService, volumeResolver, goToTargetObserver,
                placeController, userPrivileges, notificationPanel, rpcErrorHandler);
    }

    @Override
    protected DataMoverListState getCurrentState(PlaceController placeController) {
        // Builds a new state from the current place. The cast fails if the current place is not a
        // DataMoverListState.
        return new DataMoverListState((DataMoverListState) placeController.getWhere());
    }

    @Override
    protected GetTaskListRequest createTaskListRequest() {
        // Asks only for root tasks whose type is COPY_FILES or MOVE_FILES.
        return new GetTaskListRequest.Builder().onlyRoots(true).addAllTaskTypes(DATA_MOVER_TASKS).build();
    }
}
