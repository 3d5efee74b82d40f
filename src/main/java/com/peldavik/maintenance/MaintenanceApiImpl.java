/*
 * Serves the maintenance RPCs that start, stop, resume, retry, list, count and dump maintenance
 * tasks, and translates between the API protocol-buffer messages and the internal data-model
 * messages kept by the task store and the scheduler. Most handlers first separate a user request
 * from a service request. A user request is authorized into a principal whose permissions are
 * checked; a service request must come from a service and is recorded under a fixed service user
 * name. Where a user may read or manage only their own copy tasks, a record filter is built and a
 * collector visits the requested records; the call fails if any of them is reported forbidden.
 * Start requests pass through validation, location rewriting and toTaskDescriptor before
 * scheduling, and the public static toApi and toTask converters turn stored records and settings
 * back into API form.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import static com.peldavik.rpc.ErrorResponses.checkAccess;
import static com.peldavik.rpc.ErrorResponses.checkArgument;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.common.copy.CopyType;
import com.peldavik.common.copy.LocationType;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.f.repeats.TaskValidator;
import com.peldavik.maintenance.progress.TaskInfoMapper;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MAINTENANCEAPI.DumpPersistentTaskStatesRequest;
import com.peldavik.proto.MAINTENANCEAPI.DumpPersistentTaskStatesResponse;
import com.peldavik.proto.MAINTENANCEAPI.GetTaskCountRequest;
import com.peldavik.proto.MAINTENANCEAPI.GetTaskCountResponse;
import com.peldavik.proto.MAINTENANCEAPI.GetTasksRequest;
import com.peldavik.proto.MAINTENANCEAPI.GetTasksResponse;
import com.peldavik.proto.MAINTENANCEAPI.ResumeTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.ResumeTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI.RetryTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.RetryTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI.StartTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.StartTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI.StopTaskRequest;
import com.peldavik.proto.MAINTENANCEAPI.StopTaskResponse;
import com.peldavik.proto.MAINTENANCEAPI.TaskPriority;
import com.peldavik.proto.MAINTENANCEAPI.TaskState;
import com.peldavik.proto.MAINTENANCEAPIServiceSkeleton;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.database.maintenance.TaskRecordStore;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.admission.RpcConfig;
import com.peldavik.util.ByteStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Each handler calls context.sendResponse as its last step, so when an argument, access or
 * permission check throws, the exception leaves the handler and no response is built here.
 */
public class MaintenanceApiImpl extends MAINTENANCEAPIServiceSkeleton {

  /**
   * Read through get() at every rebalance conversion. With its default of 5, an underutilized
   * percentage of 3 is rejected by the first check in toRebalanceSettings, while 5 passes.
   */
  private static final IntegerConstant UNDERUTILIZED_THRESHOLD_INFIMUM =
      new IntegerConstant(
          "peldavik.maintenance.rebalance.underutilized_threshold.infimum", 5);

  /**
   * Upper limit for the overutilized percentage, default 95: a request with 97 fails the second
   * check in toRebalanceSettings, while 95 passes.
   */
  private static final IntegerConstant OVERUTILIZED_THRESHOLD_SUPREMUM =
      new IntegerConstant(
          "peldavik.maintenance.rebalance.overutilized_threshold.supremum", 95);

  /**
   * Required gap between the two rebalance percentages, default 5: underutilized 40 with
   * overutilized 45 passes, while 40 with 44 fails.
   */
  private static final IntegerConstant UTILIZATION_MINIMAL_DISTANCE =
      new IntegerConstant(
          "peldavik.maintenance.rebalance.utilization_threshold.minimal_distance",
          5);

  // The priority given to manually started tasks of normal priority.
  private static final IntegerConstant MANUAL_TASK_PRIORITY =
      new IntegerConstant("maintenance.manualTaskPriority", 0);

  // The priority of database schema update tasks.
  private static final int DATABASE_SCHEMA_TASK_PRIORITY = 99;

  /**
   * Types handled by the copy pipeline. In startTask they need the copy-worker license feature and
   * copy permissions, and they go through validateCopyFiles and the two request rewriters.
   * toTaskDataModelType sends all of them to COPY_FILES_BATCH. The set is backed by an EnumSet and
   * wrapped as unmodifiable, so isCopyTaskType is a constant-time lookup and nothing can add to it
   * at run time.
   */
  private static final Set<MAINTENANCEAPI.TaskType> COPY_TASK_TYPES =
      Collections.unmodifiableSet(EnumSet.of(
          MAINTENANCEAPI.TaskType.COPY_FILES,
          MAINTENANCEAPI.TaskType.MOVE_FILES,
          MAINTENANCEAPI.TaskType.RECODE_FILES,
          MAINTENANCEAPI.TaskType.PUSH_DATA,
          MAINTENANCEAPI.TaskType.PULL_DATA));

  // User name recorded for requests made by services.
  private static final ByteString SERVICE_USER_NAME =
      ByteString.copyFromUtf8("Service");

  final ServerContext config;
  /**
   * Stored task records. Handlers pass collectors and visitors to updateTasks (an id list plus a
   * start cursor) and to updateTasksAndNotify, and getTasks asks it for the sub-task ids of a
   * root.
   */
  final TaskRecordStore taskDatabase;
  final TaskInfoMapper taskHelper;
  /**
   * Receives the task changes the handlers ask for. scheduleTask returns the id of a new task, and
   * deleteTask, cancelTask, resumeTask and retryTask each act on one id. Every call carries the
   * acting user name and the request's audit comment.
   */
  private final DeviceStatusUpdater taskScheduler;
  /**
   * Handed to toTaskDescriptor as the tenants source. Its getTenantIdForVolume maps a volume uuid
   * to a tenant when a copy or delete-files task runs as a user.
   */
  private final VolumeDatabase taskStore;
  /**
   * Answers whether an RPC comes from a user, and turns the context into an AuthorizedPrincipal on
   * which the handlers check permissions.
   */
  private final AccessControl authorizer;
  /**
   * Checks start requests before conversion: copy-family requests with validateCopyFiles, every
   * other type with validate.
   */
  private final TaskValidator requestValidator;

  /**
   * Every collaborator except TaskInfoMapper is injected; the mapper is built here, one per
   * instance.
   */
  public MaintenanceApiImpl(
      ServerContext config,
      TaskRecordStore taskDatabase,
      DeviceStatusUpdater taskScheduler,
      VolumeDatabase taskStore,
      AccessControl authorizer,
      TaskValidator requestValidator) {
    this.config = config;
    this.taskDatabase = taskDatabase;
    this.taskHelper = new TaskInfoMapper();
    this.taskScheduler = taskScheduler;
    this.taskStore = taskStore;
    this.authorizer = authorizer;
    this.requestValidator = requestValidator;
  }

  @Override
  public void startTask(MAINTENANCEAPI.StartTaskRequest request,
      RpcContext context) throws ErrorResponseException, IOException {
    // A request without a task type fails here, before the license and permission checks, so even
    // a caller without rights gets an argument error for it.
    checkArgument(request.hasTaskType(), "No task type given.");

    // The license gate runs before authorization. On a system without the copy-worker feature,
    // MOVE_FILES is refused with an access error for any caller, while a non-copy type such as
    // SCRUB passes this check whatever the license.
    checkAccess(!isCopyTaskType(request.getTaskType())
            || FeatureConstants.FEATURE_COPY_WORKER.isEnabled(),
        "%s task is not part of your licensed feature set",
        request.getTaskType().name());

    ByteString restoreUser;
    // Remains null for service calls and is passed to toTaskDescriptor that way.
    AuthorizedPrincipal principal = null;
    if (this.authorizer.isUserRequest(context)) {
      principal = this.authorizer.authorize(context);
      // The required permission depends on the type: copy-family types need COPY_FILES_AS_USER,
      // DELETE_FILES_IN_VOLUMES needs DELETE_FILES_AS_USER, and any other type needs
      // MAINTENANCE_TASK_MANAGE. Root-level copy and delete rights, and task management rights for
      // recode, push and pull, are checked later while the request is converted.
      if (isCopyTaskType(request.getTaskType())) {
        principal.checkPermission(Permission.COPY_FILES_AS_USER);
      } else if  (request.getTaskType() ==
          MAINTENANCEAPI.TaskType.DELETE_FILES_IN_VOLUMES) {
        principal.checkPermission(Permission.DELETE_FILES_AS_USER);
      } else {
        principal.checkPermission(Permission.MAINTENANCE_TASK_MANAGE);
      }
      // The caller's user name is what the scheduler records as the acting user.
      restoreUser = principal.getUserNameBytes();
    } else {
      // With assertions enabled, a service that asks for a copy-family or delete-files task fails
      // here. Those types need a principal for their permission and credential checks.
      assert !isCopyTaskType(request.getTaskType()) &&
          request.getTaskType() !=
              MAINTENANCEAPI.TaskType.DELETE_FILES_IN_VOLUMES;
      // Rejects non-user callers that are not services; accepted ones act under the fixed service
      // user name.
      ServiceAccessControl.allowOnlyServices(context);
      restoreUser = SERVICE_USER_NAME;
    }

    // Copy-family requests are rewritten before conversion, and the rewritten request is what gets
    // scheduled. normalizeRecodeLocations runs first and replaces each job's destination for
    // RECODE_FILES and PULL_DATA. withNormalizedS3Prefix then folds an S3 destination prefix into
    // its URL for COPY_FILES. Validation sees the request as the caller sent it.
    if (isCopyTaskType(request.getTaskType())) {
      this.requestValidator.validateCopyFiles(request);
      request = withNormalizedS3Prefix(normalizeRecodeLocations(request));
    } else {
      this.requestValidator.validate(request);
    }

    // Conversion can still throw for an unsupported type, out-of-range rebalance settings or a
    // missing copy or delete permission. In that case nothing is scheduled and no response is
    // sent.
    TaskId taskId = this.taskScheduler.scheduleTask(
        toTaskDescriptor(request, this.taskStore, principal),
        restoreUser,
        request.getAuditCommentBytes());
    // The id is returned in its string form, the same form that stopTask, resumeTask, retryTask
    // and getTasks read back with TaskId.parse.
    context.sendResponse(MAINTENANCEAPI.StartTaskResponse.newBuilder()
            .setTaskId(taskId.toString())
            .build(),
        null);
  }

  @Override
  @SneakyThrows
  public void stopTask(MAINTENANCEAPI.StopTaskRequest request,
      RpcContext context) {
    ByteString restoreUser;
    // null means no ownership restriction: callers with full task management rights, and services,
    // may stop any id.
    RecordFilter maybeRecordFilter;
    if (this.authorizer.isUserRequest(context)) {
      AuthorizedPrincipal principal = this.authorizer.authorize(context);
      restoreUser = principal.getUserNameBytes();
      if (principal.hasPermission(Permission.MAINTENANCE_TASK_MANAGE)) {
        maybeRecordFilter = null;
      } else if(principal.hasPermission(Permission.MAINTENANCE_OWN_COPY_FILES_TASK_MANAGE)) {
        // Users allowed to manage only their own copy tasks get a filter bound to their principal,
        // which the collector applies to each requested task.
        maybeRecordFilter = new RecordFilter(principal);
      } else {
        throw new AccessDeniedException("User " +
            principal.getUserNameBytes().toStringUtf8() +
            " does not have the universal right: " +
            Permission.MAINTENANCE_TASK_MANAGE + " or " +
            Permission.MAINTENANCE_OWN_COPY_FILES_TASK_MANAGE);
      }
    } else {
      // Services are not filtered by ownership.
      maybeRecordFilter = null;
      ServiceAccessControl.allowOnlyServices(context);
      restoreUser = SERVICE_USER_NAME;
    }

    Collection<TaskId> taskIds;
    // With a filter, the requested ids are resolved by visiting their stored records. The
    // collector puts permitted ids into taskIds and names the others in forbiddenTasks. Because
    // taskIds is a set, an id listed twice is acted on once.
    if (maybeRecordFilter != null) {
      taskIds = new HashSet<TaskId>();
      List<String> forbiddenTasks = new ArrayList<>();
      PathCollector collector = new PathCollector(this, maybeRecordFilter,
          forbiddenTasks, taskIds);
      this.taskDatabase.updateTasks(
          toVolumeIds(request.getTaskIdList()), null, collector);
      // All or nothing: if even one requested task is forbidden, the call fails before any task is
      // stopped, and the message lists every forbidden task.
      if (!forbiddenTasks.isEmpty()) {
        throw new AccessDeniedException("User " + restoreUser.toStringUtf8() +
            " has no right to manage tasks: " + forbiddenTasks);
      }
    } else {
      // Without a filter the parsed ids are used directly. They are not looked up first, and a
      // duplicated id stays in the list.
      taskIds = toVolumeIds(request.getTaskIdList());
    }

    // Deletion acts on every given id, subtasks included. Cancelling goes through
    // selectActionableTasks, so a listed subtask whose root is also listed gets no cancel call of
    // its own.
    if (request.getDelete()) {
      for (TaskId taskId : taskIds) {
        this.taskScheduler.deleteTask(taskId, restoreUser,
            request.getAuditCommentBytes());
      }
    } else {
      for (TaskId taskId : selectActionableTasks(taskIds)) {
        // The force flag from the request is handed to the scheduler unchanged.
        this.taskScheduler.cancelTask(taskId, restoreUser,
            request.getAuditCommentBytes(), request.getForce());
      }
    }
    context.sendResponse(MAINTENANCEAPI.StopTaskResponse.getDefaultInstance(),
        null);
  }

  @Override
  @SneakyThrows
  public void getTasks(MAINTENANCEAPI.GetTasksRequest request,
      RpcContext context) {
    RecordFilter maybeRecordFilter;
    if (this.authorizer.isUserRequest(context)) {
      AuthorizedPrincipal principal = this.authorizer.authorize(context);
      if (principal.hasPermission(Permission.MAINTENANCE_TASK_GET)) {
        maybeRecordFilter = null;
      } else if (principal.hasPermission(Permission.MAINTENANCE_OWN_COPY_FILES_TASK_GET)) {
        // Users who may read only their own copy tasks get a filter that the visitor receives;
        // full readers and services leave it null.
        maybeRecordFilter = new RecordFilter(principal);
      } else {
        throw new AccessDeniedException("User " +
            principal.getUserNameBytes().toStringUtf8() +
            " does not have the universal right: " +
            Permission.MAINTENANCE_TASK_GET + " or " +
            Permission.MAINTENANCE_OWN_COPY_FILES_TASK_GET);
      }
    } else {
      maybeRecordFilter = null;
      ServiceAccessControl.allowOnlyServices(context);
    }

    MAINTENANCEAPI.GetTasksResponse.Builder response =
    	MAINTENANCEAPI.GetTasksResponse.newBuilder();
    // One snapshot of the system state is taken. It is handed to the visitor and also used by the
    // root and sub-task walks below.
    SystemState state = SystemStateProvider.getCurrentSystemState();

    EnumSet<MAINTENANCEAPI.TaskType> taskTypeFilter;
    // Without a type restriction the filter is left null rather than built as an empty set.
    // EnumSet.copyOf on an empty list throws IllegalArgumentException, so the count check also
    // keeps that call from failing. Duplicate types in the list collapse into one.
    if (request.getRestrictToTaskTypeCount() > 0) {
      taskTypeFilter = EnumSet.copyOf(request.getRestrictToTaskTypeList());
    } else {
      taskTypeFilter = null;
    }
    // The visitor is given the request, the response builder, both filters and the state; which
    // tasks it appends to the response is decided inside it.
    GetTasksVisitor taskCollector = new GetTasksVisitor(this, request, response, taskTypeFilter,
        maybeRecordFilter, state);

	// The task level picks both where tasks come from and which request fields may be combined, as
	// the three branches check.
	switch (request.getRestrictToTaskLevel()) {
		case ROOT_TASKS_ONLY :
		    // Root listing walks the state snapshot from the parsed cursor and cannot be combined
		    // with explicit task ids.
		    checkArgument(request.getRestrictToTaskIdList().isEmpty(),
		        "Listing root tasks does not support task id restriction.");
		    state.visitTasks(
		        TaskId.parse(request.getTaskBatchCursor()), taskCollector);
			break;
		case SUB_TASKS_ONLY :
			// Exactly one id is required, and the sub-task lookup uses its root id. Naming the
			// root or any of its subtasks therefore lists the same subtasks. The walk starts at
			// the parsed cursor.
			checkArgument(request.getRestrictToTaskIdCount() == 1,
					"Subtasks may be listed for a single super task id only.");
			state.visitTasksFrom(taskDatabase.getSubTaskIds(
					TaskId.parse(request.getRestrictToTaskId(0)).getRootTaskId()),
					TaskId.parse(request.getTaskBatchCursor()), taskCollector);
			break;
		default:
			// Explicit ids and a batch cursor exclude each other: ids [a, b] with no cursor pass,
			// a cursor with no ids passes, and ids together with a cursor fail.
			checkArgument(request.getRestrictToTaskIdList().isEmpty() ||
			        request.getTaskBatchCursor().isEmpty(),
					"Batching is not supported if only a restricted selection " +
					"of tasks is requested.");
			// This branch walks the task database rather than the state snapshot, restricted to
			// the given ids and starting at the parsed cursor.
			taskDatabase.updateTasks(
					toVolumeIds(request.getRestrictToTaskIdList()),
			        TaskId.parse(request.getTaskBatchCursor()),
	        taskCollector);
			break;
	}
    // Sent only after the walk finishes, so the whole listing goes out as one message.
    context.sendResponse(response.build(), null);
  }

  @Override
  @SneakyThrows
  public void dumpPersistentTaskStates(
      MAINTENANCEAPI.DumpPersistentTaskStatesRequest request,
      RpcContext context) {
    // To dump states, user callers need MAINTENANCE_TASK_MANAGE rather than a read permission, and
    // no ownership filter is offered here.
    if (this.authorizer.isUserRequest(context)) {
      AuthorizedPrincipal principal = this.authorizer.authorize(context);
      principal.checkPermission(Permission.MAINTENANCE_TASK_MANAGE);
    } else {
      ServiceAccessControl.allowOnlyServices(context);
    }
    MAINTENANCEAPI.DumpPersistentTaskStatesResponse.Builder response =
        MAINTENANCEAPI.DumpPersistentTaskStatesResponse.newBuilder();
    // Limit the response to half of the maximum message size.
    int maxResponseSize = RpcConfig.MAX_MESSAGE_SIZE.get() / 2;
    // The writer receives the byte budget together with the response builder it fills. For a
    // maximum message size of 64 MiB the budget is 32 MiB. Integer division rounds an odd limit
    // down, so a limit of 9 gives 4.
    SizeLimitedBatchWriter batchWriter =
        new SizeLimitedBatchWriter(this, maxResponseSize, response);
    // Walks the stored records with no id list and no cursor and feeds each one to the
    // size-limited writer. The last argument, false, is passed to the store unchanged.
    this.taskDatabase.updateTasksAndNotify(null, null, batchWriter, false);

    context.sendResponse(response.build(), null);
  }

  @Override
  @SneakyThrows
  public void getTaskCount(MAINTENANCEAPI.GetTaskCountRequest request,
      RpcContext context) {
    RecordFilter maybeRecordFilter;
    if (this.authorizer.isUserRequest(context)) {
      AuthorizedPrincipal principal = this.authorizer.authorize(context);
      if (principal.hasPermission(Permission.MAINTENANCE_TASK_GET)) {
        maybeRecordFilter = null;
      } else if (principal.hasPermission(Permission.MAINTENANCE_OWN_COPY_FILES_TASK_GET)) {
        maybeRecordFilter = new RecordFilter(principal);
      } else {
        throw new AccessDeniedException("User " +
            principal.getUserNameBytes().toStringUtf8() +
            " does not have the universal rights: " +
            Permission.MAINTENANCE_TASK_GET + " or " +
            Permission.MAINTENANCE_OWN_COPY_FILES_TASK_GET);
      }
    } else {
      maybeRecordFilter = null;
      ServiceAccessControl.allowOnlyServices(context);
    }

    // Raw maps that the visitor fills with TaskCount builders, one for general counts and one for
    // data-mover counts. The loops below cast their values back to builders, so any other value
    // put in them fails with a ClassCastException there.
    Map taskCounts = new HashMap<>();
    Map dataMoverTaskCounts = new HashMap<>();
    CountTasksVisitor taskCounter =
        new CountTasksVisitor(this, maybeRecordFilter, request, taskCounts,
            dataMoverTaskCounts);
    SystemState state = SystemStateProvider.getCurrentSystemState();

    // Counts come from the current system state, not the task database, walked with a null cursor.
    state.visitTasks(null, taskCounter);

    MAINTENANCEAPI.GetTaskCountResponse.Builder response =
    	MAINTENANCEAPI.GetTaskCountResponse.newBuilder();
    // HashMap iteration sets the order of entries in the response, so callers get the counts in no
    // fixed order.
    for (MAINTENANCEAPI.GetTaskCountResponse.TaskCount.Builder taskCount :
        (Collection<MAINTENANCEAPI.GetTaskCountResponse.TaskCount.Builder>) taskCounts.values()) {
    	response.addTaskCount(taskCount);
    }
    for (MAINTENANCEAPI.GetTaskCountResponse.TaskCount.Builder taskCount :
        (Collection<MAINTENANCEAPI.GetTaskCountResponse.TaskCount.Builder>) dataMoverTaskCounts.values()) {
        response.addDataMoverTaskCount(taskCount);
    }
    context.sendResponse(response.build(), null);
  }

  @Override
  @SneakyThrows
  public void resumeTask(MAINTENANCEAPI.ResumeTaskRequest request,
                         RpcContext context) {
    // There is no service branch here. Every caller is authorized as a principal, and the user
    // recorded for each resumed task is that principal's name.
    AuthorizedPrincipal principal = this.authorizer.authorize(context);
    RecordFilter maybeRecordFilter;
    Collection<TaskId> tasks;

    if (principal.hasPermission(Permission.MAINTENANCE_TASK_MANAGE)) {
      maybeRecordFilter = null;
    } else if (principal
        .hasPermission(Permission.MAINTENANCE_OWN_COPY_FILES_TASK_MANAGE)) {
      // Limited to one's own copy tasks, as in stopTask; the collector below applies the filter.
      maybeRecordFilter = new RecordFilter(principal);
    } else {
      throw new AccessDeniedException("User " +
          principal.getUserNameBytes().toStringUtf8() +
          " does not have the universal right: " +
          Permission.MAINTENANCE_TASK_MANAGE + " or " +
          Permission.MAINTENANCE_OWN_COPY_FILES_TASK_MANAGE);
    }

    if (maybeRecordFilter != null) {
      tasks = new HashSet<>();
      List<String> forbiddenTasks = new ArrayList<>();
      // Same all-or-nothing resolution as stopTask, with ChunkFilterCollector as the visitor:
      // permitted ids go into the set tasks and the rest into forbiddenTasks.
      ChunkFilterCollector collector = new ChunkFilterCollector(this,
          maybeRecordFilter, forbiddenTasks, tasks);
      this.taskDatabase.updateTasks(
          toVolumeIds(request.getTaskIdList()), null, collector);
      if (!forbiddenTasks.isEmpty()) {
        throw new AccessDeniedException("User " +
            principal.getUserNameBytes().toStringUtf8() +
            " has no right to manage tasks: " + forbiddenTasks);
      }
    } else {
      tasks = toVolumeIds(request.getTaskIdList());
    }

    // Only root tasks, and subtasks whose root is not listed, are resumed. If nothing remains, for
    // example when every id failed to parse, the call still ends with the normal empty response.
    Collection<TaskId> selectedTasks = selectActionableTasks(tasks);
    if (selectedTasks.isEmpty()) {
      context.sendResponse(
          MAINTENANCEAPI.ResumeTaskResponse.getDefaultInstance(), null);
      return;
    }

    // Each resume is a separate scheduler call, so if one throws, the calls before it have already
    // been made.
    for (TaskId taskId : selectedTasks) {
      this.taskScheduler.resumeTask(taskId, principal.getUserNameBytes(),
        request.getAuditCommentBytes());
    }
    context.sendResponse(
        MAINTENANCEAPI.ResumeTaskResponse.getDefaultInstance(), null);
  }

  @Override
  @SneakyThrows
  public void retryTask(MAINTENANCEAPI.RetryTaskRequest request,
                        RpcContext context) {

    // Every caller is authorized as a principal, with no separate path for services, and retries
    // are recorded under the principal's name.
    AuthorizedPrincipal principal = this.authorizer.authorize(context);
    RecordFilter maybeRecordFilter;
    Collection<TaskId> tasks;

    if (principal.hasPermission(Permission.MAINTENANCE_TASK_MANAGE)) {
      maybeRecordFilter = null;
    } else if (principal.hasPermission(Permission.MAINTENANCE_OWN_COPY_FILES_TASK_MANAGE)) {
      // Own-copy-task managers get a filter, so they can retry only tasks the collector accepts.
      maybeRecordFilter = new RecordFilter(principal);
    } else {
      throw new AccessDeniedException("User " +
          principal.getUserNameBytes().toStringUtf8() +
          " does not have the universal right: " +
          Permission.MAINTENANCE_TASK_MANAGE + " or " +
          Permission.MAINTENANCE_OWN_COPY_FILES_TASK_MANAGE);
    }

    if (maybeRecordFilter != null) {
      tasks = new HashSet<>();
      List<String> forbiddenTasks = new ArrayList<>();
      // Uses ChunkFilterCollectorAlt as the visitor; any forbidden id makes the whole call fail
      // before a retry is issued.
      ChunkFilterCollectorAlt collector = new ChunkFilterCollectorAlt(this,
          maybeRecordFilter, forbiddenTasks, tasks);
      this.taskDatabase.updateTasks(
          toVolumeIds(request.getTaskIdList()), null, collector);
      if (!forbiddenTasks.isEmpty()) {
        throw new AccessDeniedException("User " +
            principal.getUserNameBytes().toStringUtf8() +
            " has no right to manage tasks: " + forbiddenTasks);
      }
    } else {
      // Full managers retry the parsed ids as given.
      tasks = toVolumeIds(request.getTaskIdList());
    }

    // Same selection as resume: a listed subtask is skipped when its root is listed too, and an
    // empty selection gets the empty response at once.
    Collection<TaskId> selectedTasks = selectActionableTasks(tasks);
    if (selectedTasks.isEmpty()) {
      context.sendResponse(
          MAINTENANCEAPI.RetryTaskResponse.getDefaultInstance(), null);
      return;
    }

    for (TaskId taskId : selectedTasks) {
      this.taskScheduler.retryTask(taskId, principal.getUserNameBytes(),
        request.getAuditCommentBytes());
    }
    context.sendResponse(
        MAINTENANCEAPI.RetryTaskResponse.getDefaultInstance(), null);
  }

  /**
   * Two passes keep the result independent of input order: all roots are collected first, then
   * subtasks are checked against them. Example: roots A and B, with A.1 a subtask of A and B.2 a
   * subtask of B. Input [A.1, A, B.2] gives {A, B.2}, whereas a single pass would keep A.1 because
   * A comes after it. The result is a HashSet, so duplicates merge and iteration order is not
   * fixed.
   */
  private static Collection<TaskId> selectActionableTasks(Collection<TaskId> ids) {
    Set<TaskId> selectedIds = new HashSet<>();
    for (TaskId id : ids) {
      if (id.isRoot()) {
        selectedIds.add(id);
      }
    }
    for (TaskId id : ids) {
      // Sub tasks are only selected if their root task is not selected already.
      if (!id.isRoot() && !selectedIds.contains(id.getRootTaskId())) {
        selectedIds.add(id);
      }
    }
    return selectedIds;
  }

  /**
   * Several API types collapse onto one data-model type. Both placement types map to
   * ENFORCE_PLACEMENT. UPDATE_FILE_SIZES and SCRUB both map to SCRUB and are told apart by a scrub
   * settings flag. The five copy-family types map to COPY_FILES_BATCH, and copyJobTaskType later
   * derives their API type from the jobs. An unlisted type, such as TIERING or RETENTION_CLEANUP
   * (both of which toApiTaskType can report), ends at the invalid-argument error below.
   */
  private static MAINTENANCEDATAMODEL.TaskType toTaskDataModelType(
      MAINTENANCEAPI.TaskType taskType) throws ErrorResponseException {
    switch (taskType) {
      case CLEANUP:
        return MAINTENANCEDATAMODEL.TaskType.CLEANUP;
      case REGENERATE:
        return MAINTENANCEDATAMODEL.TaskType.REGENERATE_DEVICE;
      case DRAIN:
        return MAINTENANCEDATAMODEL.TaskType.DRAIN_DEVICE;
      case ENFORCE_VOLUME_PLACEMENT:
      case ENFORCE_PLACEMENT:
        return MAINTENANCEDATAMODEL.TaskType.ENFORCE_PLACEMENT;
      case UPDATE_FILE_SIZES:
      case SCRUB:
        return MAINTENANCEDATAMODEL.TaskType.SCRUB;
      case REBALANCE_DATA_DEVICES:
        return MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICES;
      case REBALANCE_METADATA_DEVICES:
        return MAINTENANCEDATAMODEL.TaskType.REBALANCE_METADATA;
      case CATCH_UP:
        return MAINTENANCEDATAMODEL.TaskType.CATCH_UP;
      case FSTRIM:
        return MAINTENANCEDATAMODEL.TaskType.FSTRIM;
      case MAKE_DEVICE:
        return MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICES;
      case ERASE_VOLUMES:
        return MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUMES;
      case ERASE_SNAPSHOTS:
        return MAINTENANCEDATAMODEL.TaskType.ERASE_SNAPSHOTS;
      case DELETE_FILES_IN_VOLUMES:
        return MAINTENANCEDATAMODEL.TaskType.DELETE_FILES_IN_VOLUMES;
      case MOVE_FILES:
      case RECODE_FILES:
      case COPY_FILES:
      case PUSH_DATA:
      case PULL_DATA:
        return MAINTENANCEDATAMODEL.TaskType.COPY_FILES_BATCH;
      case RELEASE_ROLLOUT:
        return MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUTS;
      case REACCOUNT_VOLUMES:
        return MAINTENANCEDATAMODEL.TaskType.REACCOUNT_VOLUMES;
      case UPDATE_DATABASE_SCHEMA:
        return MAINTENANCEDATAMODEL.TaskType.UPDATE_VOLUMES;
      case CHECK_FILES:
        return MAINTENANCEDATAMODEL.TaskType.CHECK_FILES_IN_VOLUMES;
      case CONVERT_FILES_IN_VOLUMES:
        return MAINTENANCEDATAMODEL.TaskType.CONVERT_FILES_IN_VOLUMES;
    }
    throw new ErrorResponseException(
        RPC.ErrorType.INVALID_ARGUMENTS, "Unsupported task type: " + taskType);
  }

  /**
   * Turns utilization percentages into free-space fractions after three range checks. With the
   * defaults, under 10 and over 80 pass (5 <= 10, 80 <= 95, 10 + 5 <= 80). They give a free-space
   * lower boundary of 1 - 0.80 = 0.2 and an upper one of 1 - 0.10 = 0.9, so the overutilized
   * threshold sets the lower free-space bound.
   */
  private static MAINTENANCEDATAMODEL.RebalanceSettings toRebalanceSettings(
      MAINTENANCEAPI.RebalanceSettings rebalanceSettings) {
    // Only the lower end of the underutilized percentage and the upper end of the overutilized one
    // are bounded directly; the distance check below keeps the two in order.
    checkArgument(
        UNDERUTILIZED_THRESHOLD_INFIMUM.get() <= rebalanceSettings
            .getUnderutilizedThresholdPercentage(),
        "Rebalance underutilized threshold percentage is out of range: " +
            rebalanceSettings.getUnderutilizedThresholdPercentage() +
            " < " + UNDERUTILIZED_THRESHOLD_INFIMUM.get() + " (constant)");
    checkArgument(
        rebalanceSettings.getOverutilizedThresholdPercentage() <= OVERUTILIZED_THRESHOLD_SUPREMUM
            .get(),
        "Rebalance overutilized threshold percentage is out of range: " +
            rebalanceSettings.getOverutilizedThresholdPercentage() + " > " +
            OVERUTILIZED_THRESHOLD_SUPREMUM.get() + " (constant)");
    // Under plus distance must not exceed over: with the default distance, under 60 needs over to
    // be at least 65.
    checkArgument(
        rebalanceSettings.getUnderutilizedThresholdPercentage() +
            UTILIZATION_MINIMAL_DISTANCE.get() <= rebalanceSettings
            .getOverutilizedThresholdPercentage(),
        "Rebalance underutilized and overutilized threshold percentages " +
            "fall short of the required minimal distance: " +
            rebalanceSettings.getUnderutilizedThresholdPercentage() + " > " +
            rebalanceSettings.getOverutilizedThresholdPercentage() + " - " +
            UTILIZATION_MINIMAL_DISTANCE.get() + " (constant)");
    // maxBytesToMove is copied as given, with no range check. The fractions are computed in double
    // and cast to float.
    return MAINTENANCEDATAMODEL.RebalanceSettings.newBuilder()
        .setFreeSpaceLowerBoundaryFraction(
            (float) (1.0 - rebalanceSettings
            .getOverutilizedThresholdPercentage() / 100.0))
        .setFreeSpaceUpperBoundaryFraction(
            (float) (1.0 - rebalanceSettings
            .getUnderutilizedThresholdPercentage() / 100.0))
        .setMaxBytesToMove(rebalanceSettings.getMaxBytesToMove())
        .build();
  }

  private static MAINTENANCEDATAMODEL.CatchUpSettings toCatchUpSettings(
      MAINTENANCEAPI.CatchUpSettings catchUpSettings) {
    // Zero and negative timestamps are rejected. Any positive value is accepted, with no upper
    // bound and no comparison with the current time.
    checkArgument(catchUpSettings.getDowntimeBeginTimestampMs() > 0,
        "Invalid downtime begin timestamp: %d",
        catchUpSettings.getDowntimeBeginTimestampMs());
    return MAINTENANCEDATAMODEL.CatchUpSettings.newBuilder()
        .setDowntimeBeginTimestampMs(catchUpSettings.getDowntimeBeginTimestampMs())
        .build();
  }

  private static MAINTENANCEDATAMODEL.ScrubSettings toScrubSettings(
      MAINTENANCEAPI.ScrubSettings scrubSettings) {
    // Of the API scrub settings, only the EcConsistencyCheckOnly flag is carried over.
    return MAINTENANCEDATAMODEL.ScrubSettings.newBuilder()
        .setEcConsistencyCheckOnly(scrubSettings.getEcConsistencyCheckOnly())
        .build();
  }

  /**
   * Converts in order. The first entry with an unsupported file system or device type aborts the
   * whole list with an invalid-argument error, so no partial list is returned.
   */
  static List<MAINTENANCEDATAMODEL.MakeDeviceSettings> toMakeDeviceSettingsList(
      List<MAINTENANCEAPI.MakeDeviceSettings> makeDeviceSettingsList)
          throws ErrorResponseException {
    List<MAINTENANCEDATAMODEL.MakeDeviceSettings> result = new ArrayList<>();
    for (MAINTENANCEAPI.MakeDeviceSettings s : makeDeviceSettingsList) {
      result.add(toMakeDeviceSettings(s));
    }
    return result;
  }

  private static MAINTENANCEDATAMODEL.MakeDeviceSettings toMakeDeviceSettings(
      MAINTENANCEAPI.MakeDeviceSettings makeDeviceSettings)
          throws ErrorResponseException {
    // Service uuid, device path and initial tags are copied without checks; only the two enum
    // conversions can fail.
    return MAINTENANCEDATAMODEL.MakeDeviceSettings.newBuilder()
        .setServiceUuid(makeDeviceSettings.getServiceUuid())
        .setFsType(toFsType(makeDeviceSettings.getFsType()))
        .setDeviceType(toDeviceType(makeDeviceSettings.getDeviceType()))
        .setDevicePath(makeDeviceSettings.getDevicePath())
        .addAllInitialDeviceTag(makeDeviceSettings.getInitialDeviceTagList())
        .build();
  }

  private static MAINTENANCEDATAMODEL.MakeDeviceSettings.FsType toFsType(
      MAINTENANCEAPI.MakeDeviceSettings.FsType fsType)
          throws ErrorResponseException {
    // Values without a case here fall out of the switch to the invalid-argument error below.
    switch (fsType) {
      case EXT4:
        return MAINTENANCEDATAMODEL.MakeDeviceSettings.FsType.EXT4;
      case XFS:
        return MAINTENANCEDATAMODEL.MakeDeviceSettings.FsType.XFS;
    }
    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
        "Unsupported file system type: %s", fsType);
  }

  private static MAINTENANCEDATAMODEL.MakeDeviceSettings.DeviceType
      toDeviceType(
          MAINTENANCEAPI.MakeDeviceSettings.DeviceType deviceType)
              throws ErrorResponseException {
    // The three device types map one-to-one; any other value is an invalid argument.
    switch (deviceType) {
      case DATA:
        return MAINTENANCEDATAMODEL.MakeDeviceSettings.DeviceType.DATA;
      case METADATA:
        return MAINTENANCEDATAMODEL.MakeDeviceSettings.DeviceType.METADATA;
      case REGISTRY:
        return MAINTENANCEDATAMODEL.MakeDeviceSettings.DeviceType.REGISTRY;
    }
    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
        "Unsupported device type: %s", deviceType);
  }

  /**
   * The single run-as-user flag of the settings governs every job. For each job it decides the
   * root-permission check, the delegation credentials and the ownership, and it is also stored on
   * the result.
   */
  static MAINTENANCEDATAMODEL.CopyFilesSettings toCopyFilesSettings(
      MAINTENANCEAPI.TaskType taskType,
      MAINTENANCEAPI.CopyFilesSettings settings,
      VolumeDatabase tenants,
      AuthorizedPrincipal principal) {
    MAINTENANCEDATAMODEL.CopyFilesSettings.Builder copyBuilder =
        MAINTENANCEDATAMODEL.CopyFilesSettings.newBuilder();
    boolean runAsUser = settings.getRunAsUser();
    for (MAINTENANCEAPI.CopyFilesSettings.Job job : settings.getJobList()) {
      copyBuilder.addJob(toCopyJob(taskType, job, tenants, principal,
          runAsUser));
    }
    copyBuilder.setRunAsUser(runAsUser);
    return copyBuilder.build();
  }

  /**
   * Builds one data-model job. It decides whether destination ownership changes, enforces the
   * snapshot-version rules, converts locations and filters, attaches destination settings and
   * picks the commit action from the task type. toCopyFilesSettings calls it for each job of a
   * copy-family request.
   */
  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job toCopyJob(
      MAINTENANCEAPI.TaskType taskType,
      MAINTENANCEAPI.CopyFilesSettings.Job job,
      VolumeDatabase tenants,
      AuthorizedPrincipal principal,
      boolean runAsUser) {
    MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Builder jobBuilder =
        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.newBuilder();

    // Determine whether the ownership of destination files is changed.
    boolean changeOwnership;
    // Example: a COPY_FILES job with runAsUser false, run by a principal holding
    // COPY_FILES_AS_ROOT, gives false when the job has no destination settings and takes the
    // requested flag when it has them. The same job with runAsUser true gives true. PUSH_DATA
    // gives false either way.
    if (taskType == MAINTENANCEAPI.TaskType.RECODE_FILES ||
        taskType == MAINTENANCEAPI.TaskType.PUSH_DATA ||
        taskType == MAINTENANCEAPI.TaskType.PULL_DATA) {
        // Recoding and copying between Peldavik and external locations never change ownership.
        changeOwnership = false;
    } else if (runAsUser || !principal.hasPermission(Permission.COPY_FILES_AS_ROOT)) {
        // Copy or move without root privileges always changes ownership.
        assert taskType == MAINTENANCEAPI.TaskType.COPY_FILES || taskType == MAINTENANCEAPI.TaskType.MOVE_FILES;

        // toDestinationFileSettings writes this computed value, not the caller's flag, into the
        // destination settings.
        changeOwnership = true;
    } else {
        // Copy or move with root privileges follows the requested destination file settings.
        assert taskType == MAINTENANCEAPI.TaskType.COPY_FILES || taskType == MAINTENANCEAPI.TaskType.MOVE_FILES;
        assert principal.hasPermission(Permission.COPY_FILES_AS_ROOT);

        // Absent destination settings count as not changing ownership.
        changeOwnership = job.hasDestinationFileSettings() &&
                job.getDestinationFileSettings().getChangeOwnership();
    }

    // Only COPY_FILES may read a snapshot version of a Peldavik source, so a MOVE_FILES job whose
    // Peldavik source names one fails here.
    if (taskType != MAINTENANCEAPI.TaskType.COPY_FILES && job.getSource().hasPeldavik()) {
        checkArgument(
                !job.getSource().getPeldavik().hasSnapshotVersion(),
                "Operation not supported. Only copy from Peldavik source to Peldavik destination supports " +
                        "snapshot version.");
    }

    // Even for COPY_FILES, a snapshot source needs a Peldavik destination, so copying a snapshot
    // to an S3 bucket is refused.
    if (taskType == MAINTENANCEAPI.TaskType.COPY_FILES && job.getSource().hasPeldavik() &&
            job.getSource().getPeldavik().hasSnapshotVersion()) {
        checkArgument(job.hasDestination() && job.getDestination().hasPeldavik(),
                "Operation not supported. Only copy from Peldavik source to Peldavik destination supports " +
                        "snapshot version.");
    }

    // Source and destination are converted with the same flags. toCopyLocation repeats its
    // root-permission check for each one, so a job with both locations checks it twice.
    if (job.hasSource()) {
      jobBuilder.setSource(toCopyLocation(job.getSource(), tenants, principal,
          runAsUser, changeOwnership, taskType));
    }
    if (job.hasDestination()) {
      jobBuilder.setDestination(toCopyLocation(job.getDestination(), tenants,
          principal, runAsUser, changeOwnership, taskType));
    }
    // Filters keep their order, and each of their fields is converted only when set.
    for (int i = 0; i < job.getFilterCount(); ++i) {
      jobBuilder.addFilter(toCopyFilter(job.getFilter(i)));
    }

    // A job without destination settings gets an empty default, so the data-model job carries
    // destination settings in every case, with the computed ownership flag.
    MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings settings = null;
    if (job.hasDestinationFileSettings()) {
      settings = job.getDestinationFileSettings();
    } else {
      settings =
          MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.newBuilder().build();
    }
    if (settings != null) {
      jobBuilder.setDestinationFileSettings(toDestinationFileSettings(settings,
          runAsUser, principal, changeOwnership));
    }

    // The commit action follows from the task type alone, not from the request. MOVE_FILES deletes
    // the source file, PUSH_DATA moves to the external location and PULL_DATA moves from it.
    // RECODE_FILES and COPY_FILES do nothing on commit.
    MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction commitAction = null;
    switch (taskType) {
      case RECODE_FILES:
      case COPY_FILES:
        commitAction = MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction.NONE;
        break;
      case MOVE_FILES:
        commitAction = MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
            .DELETE_SOURCE_FILE;
        break;
      case PUSH_DATA:
        commitAction = MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
            .MOVE_TO_EXTERNAL_LOCATION;
        break;
      case PULL_DATA:
        commitAction = MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
            .MOVE_FROM_EXTERNAL_LOCATION;
        break;
      // Reached by any type outside the five copy types; toTaskDescriptor enters this path only
      // for those five.
      default:
        throw
            new UnsupportedOperationException("Unsupported files task type " +
                taskType);
    }
    if (commitAction != null) {
      jobBuilder.setCommitAction(toCommitAction(commitAction));
    }
    // Optional flags are copied only when present, so an unset value stays unset in the data model
    // instead of becoming false or zero.
    if (job.hasDoNotFailOnModifiedFiles()) {
      jobBuilder.setDoNotFailOnModifiedFiles(job.getDoNotFailOnModifiedFiles());
    }
    if (job.hasMaxConcurrency()) {
      jobBuilder.setMaxConcurrency(job.getMaxConcurrency());
    }
    return jobBuilder.build();
  }

  /**
   * Converts one location. A location may carry several kinds (Peldavik, S3 bucket, external
   * storage location uuid, Azure container), and each kind present is copied independently.
   */
  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location toCopyLocation(
      MAINTENANCEAPI.CopyFilesSettings.Job.Location location,
      VolumeDatabase tenants, AuthorizedPrincipal principal,
      boolean runAsUser, boolean changeOwnership,
      MAINTENANCEAPI.TaskType taskType) {
    MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Builder locationBuilder =
        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.newBuilder();

    // Working without run-as-user requires the right to copy as root, and that right is checked on
    // every call.
    if (!runAsUser) {
      principal.checkPermission(Permission.COPY_FILES_AS_ROOT);
    }
    if (location.hasPeldavik()) {
      // As a user, the volume's tenant is looked up and the principal is asked for delegation
      // credentials for it. A null result means the principal is not a member of that tenant, and
      // the copy is refused with an access error. The credentials obtained travel inside the
      // data-model location.
      if (runAsUser && principal != null) {
        assert principal != null;
        ByteString volumeUuid = location.getPeldavik().getVolumeBytes();
        ByteString tenantUuid = tenants.getTenantIdForVolume(volumeUuid);
        RPC.UserCredentials delegationCredentials =
            principal.getDelegationCredentials(tenantUuid);
        checkAccess(delegationCredentials != null,
            "User %s is not allowed to copy files for volume uuid %s for " +
            "not being a member of the volumes tenant id %s.",
            principal, volumeUuid.toStringUtf8(), tenantUuid.toStringUtf8());
        locationBuilder.setPeldavik(
            toPeldavikLocation(location.getPeldavik(), delegationCredentials));
      } else {
        // Root copies carry no delegation credentials.
        locationBuilder.setPeldavik(
            toPeldavikLocation(location.getPeldavik(), null));
      }
    }
    if (location.hasS3Bucket()) {
      locationBuilder.setS3Bucket(toS3Bucket(location.getS3Bucket()));
    }
    if (location.hasExternalStorageLocationUuid()) {
      locationBuilder.setExternalStorageLocationUuid(location.getExternalStorageLocationUuid());
    }
    if (location.hasAzureContainer()) {
      locationBuilder.setAzureContainer(toAzureContainer(location.getAzureContainer()));
    }
    return locationBuilder.build();
  }

  private static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer toAzureContainer(
      MAINTENANCEAPI.CopyFilesSettings.Job.Location.AzureContainer container) {
    return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer.newBuilder()
        .setUrl(container.getUrl())
        .setAccessKey(container.getAccessKey())
        .build();
  }

  /**
   * URL, key id and secret are copied as raw bytes. The prefix is copied only when set, so an
   * absent prefix stays absent. For COPY_FILES the prefix has already been folded into the URL and
   * cleared by withNormalizedS3Prefix.
   */
  private static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket
      toS3Bucket(
          MAINTENANCEAPI.CopyFilesSettings.Job.Location.S3Bucket s3Bucket) {
    MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket.Builder
        s3BucketBuilder =
            MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket.newBuilder()
                .setUrlBytes(s3Bucket.getUrlBytes())
                .setAccessKeyIdBytes(s3Bucket.getAccessKeyIdBytes())
                .setAccessKeySecretBytes(s3Bucket.getAccessKeySecretBytes());
    if (s3Bucket.hasPrefix()) {
      s3BucketBuilder.setPrefix(s3Bucket.getPrefix());
    }
    return s3BucketBuilder.build();
  }

  /**
   * Registries are copied in order; volume, path and snapshot version only when present.
   * Credentials are attached only when non-null, which is the case for run-as-user Peldavik
   * locations.
   */
  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik
      toPeldavikLocation(
          MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik peldavikLocation,
          RPC.UserCredentials delegationCredentials) {
    MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik.Builder
        qBuilder =
            MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik.newBuilder();
    for (int i = 0; i < peldavikLocation.getRegistryCount(); ++i) {
      qBuilder.addRegistryBytes(peldavikLocation.getRegistryBytes(i));
    }
    if (peldavikLocation.hasVolume()) {
      qBuilder.setVolumeBytes(peldavikLocation.getVolumeBytes());
    }
    if (peldavikLocation.hasPath()) {
      qBuilder.setPathBytes(peldavikLocation.getPathBytes());
    }
    if (peldavikLocation.hasSnapshotVersion()) {
      qBuilder.setSnapshotVersion(peldavikLocation.getSnapshotVersion());
    }
    if (delegationCredentials != null) {
      qBuilder.setDelegationCredentials(delegationCredentials);
    }
    return qBuilder.build();
  }

  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter
      toCopyFilter(
          MAINTENANCEAPI.CopyFilesSettings.Job.Filter filter) {
    // Type, operator and value are each copied only when set, so a partly filled filter stays
    // partly filled.
    MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Builder filterBuilder =
        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.newBuilder();
    if (filter.hasType()) {
      filterBuilder.setType(toFilterType(filter.getType()));
    }
    if (filter.hasOperator()) {
      filterBuilder.setOperator(toFilterOperator(filter.getOperator()));
    }
    if (filter.hasValue()) {
      filterBuilder.setValue(filter.getValue());
    }
    return filterBuilder.build();
  }

  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Type
      toFilterType(
          MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Type t) {
    // The three filter types map one-to-one. An unknown one throws UnsupportedOperationException,
    // not the invalid-argument error that the device converters use.
    switch (t) {
      case CURRENT_FILE_SIZE:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Type
            .CURRENT_FILE_SIZE;
      case LAST_ACCESS_AGE_S:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Type
            .LAST_ACCESS_AGE_S;
      case LAST_MODIFICATION_AGE_S:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Type
            .LAST_MODIFICATION_AGE_S;
    }
    throw new UnsupportedOperationException("Unknown copy job filter type: " + t);
  }

  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator
      toFilterOperator(
          MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Operator operator) {
    // The five comparison operators map one-to-one; anything else throws.
    switch (operator) {
      case SMALLER_THAN:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator
            .SMALLER_THAN;
      case LARGER_THAN:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator
            .LARGER_THAN;
      case EQUALS:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator
            .EQUALS;
      case SMALLER_THAN_OR_EQUAL_TO:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator
            .SMALLER_THAN_OR_EQUAL_TO;
      case LARGER_THAN_OR_EQUAL_TO:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator
            .LARGER_THAN_OR_EQUAL_TO;
    }
    throw new UnsupportedOperationException("Unknown copy job filter operator: " + operator);
  }

  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings
      toDestinationFileSettings(
          MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings settings,
          boolean runAsUser, AuthorizedPrincipal principal, boolean changeOwnership) {
    // Create behavior and redundancy setting are copied when set. The ownership flag is set in
    // every case from the value computed in toCopyJob, so the caller's own change-ownership value
    // does not reach the data model directly.
    MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.Builder
        settingsBuilder =
            MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.newBuilder();
    if (settings.hasCreateBehavior()) {
      settingsBuilder.setCreateBehavior(
          toCreateBehavior(settings.getCreateBehavior()));
    }
    if (settings.hasRedundancySetting()) {
      settingsBuilder.setRedundancySetting(
          toRedundancySetting(settings.getRedundancySetting()));
    }
    settingsBuilder.setChangeOwnership(changeOwnership);
    return settingsBuilder.build();
  }

  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
      toCreateBehavior(
          MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior behavior) {
    // The three creation behaviors map one-to-one; anything else throws.
    switch (behavior) {
      case FAIL_IF_FILE_EXISTS:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
            .FAIL_IF_FILE_EXISTS;
      case OVERWRITE_EXISTING_FILE:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
            .OVERWRITE_EXISTING_FILE;
      case OVERWRITE_EXISTING_FILE_IF_OLDER:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
            .OVERWRITE_EXISTING_FILE_IF_OLDER;
    }
    throw new UnsupportedOperationException("Unknown create behavior: " + behavior);
  }

  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.RedundancySetting
      toRedundancySetting(
          MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.RedundancySetting setting) {
    // Only APPLY_DESTINATION_POLICY_RULES is mapped; any other value throws.
    switch (setting) {
      case APPLY_DESTINATION_POLICY_RULES:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.RedundancySetting
            .APPLY_DESTINATION_POLICY_RULES;
    }
    throw new UnsupportedOperationException("Unknown redundancy setting: " + setting);
  }

  static MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction
      toCommitAction(
          MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction action) {
    // Maps all seven actions one-to-one, although toCopyJob passes only NONE, DELETE_SOURCE_FILE,
    // MOVE_TO_EXTERNAL_LOCATION or MOVE_FROM_EXTERNAL_LOCATION.
    switch (action) {
      case NONE:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction
            .NONE;
      case DELETE_SOURCE_FILE:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction
            .DELETE_SOURCE_FILE;
      case MOVE_TO_EXTERNAL_LOCATION:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction
            .MOVE_TO_EXTERNAL_LOCATION;
      case COPY_TO_EXTERNAL_LOCATION:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction
            .COPY_TO_EXTERNAL_LOCATION;
      case COPY_FROM_EXTERNAL_LOCATION:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction
            .COPY_FROM_EXTERNAL_LOCATION;
      case MOVE_FROM_EXTERNAL_LOCATION:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction
            .MOVE_FROM_EXTERNAL_LOCATION;
      case DELETE_EXTERNAL_LOCATION:
        return MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction
            .DELETE_EXTERNAL_LOCATION;
    }
    throw new UnsupportedOperationException("Unknown commit action: " + action);
  }

  /**
   * Parses task id strings in order. An entry for which TaskId.parse returns null is skipped, so
   * the list can be shorter than the input, and callers go on with the remaining ids instead of
   * failing.
   */
  private static List<TaskId> toVolumeIds(List<String> taskIds) {
      List<TaskId> result = new ArrayList<TaskId>();
      for (String taskId : taskIds) {
        TaskId id = TaskId.parse(taskId);
        if (id == null) continue;
        result.add(id);
      }
      return result;
  }

  /**
   * Builds the data-model descriptor that the scheduler receives. It maps the type, copies device
   * and volume targets, attaches the settings block that belongs to the type and sets the
   * priority. Settings blocks meant for other types are ignored; for example, rebalance settings
   * sent with a SCRUB request are not copied. The method is static and package-visible, so it
   * checks the type itself.
   */
  static MAINTENANCEDATAMODEL.TaskDescriptor toTaskDescriptor(
      MAINTENANCEAPI.StartTaskRequest request,
      VolumeDatabase tenants,
      AuthorizedPrincipal principal)
          throws ErrorResponseException {
    checkArgument(request.hasTaskType(), "No valid task type specified.");

    // The type mapping throws first for unsupported types. Device and volume restrictions are then
    // copied for every type, in request order.
    MAINTENANCEDATAMODEL.TaskDescriptor.Builder builder =
        MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
            .setTaskType(toTaskDataModelType(request.getTaskType()))
            .addAllRestrictToDevices(request.getTargetDeviceList())
            .addAllRestrictToVolumes(request.getTargetVolumeList());

    // Rebalance settings are used only for data-device rebalancing and only when given.
    // REBALANCE_METADATA_DEVICES ignores them, and a data rebalance without them gets none.
    if (request.getTaskType() ==
        MAINTENANCEAPI.TaskType.REBALANCE_DATA_DEVICES &&
        request.hasRebalanceSettings()) {
      builder.setRebalanceSettings(toRebalanceSettings(
          request.getRebalanceSettings()));
    }
    // Catch-up has no default, so missing settings are an argument error.
    if (request.getTaskType() == MAINTENANCEAPI.TaskType.CATCH_UP) {
      checkArgument(request.hasCatchUpSettings(),
          "Mandatory catch up task parameters downtime begin and downtime end " +
              "are not set.");
      builder.setCatchUpSettings(
          toCatchUpSettings(request.getCatchUpSettings()));
    }
    if (request.getTaskType() == MAINTENANCEAPI.TaskType.SCRUB &&
        request.hasScrubSettings()) {
      builder.setScrubSettings(toScrubSettings(request.getScrubSettings()));
    }
    // UPDATE_FILE_SIZES was mapped to SCRUB above; toApiTaskType reads this flag to report it as
    // UPDATE_FILE_SIZES again.
    if (request.getTaskType() == MAINTENANCEAPI.TaskType.UPDATE_FILE_SIZES) {
      builder.setScrubSettings(MAINTENANCEDATAMODEL.ScrubSettings.newBuilder()
          .setUpdateFileSizesOnly(true));
    }

    if (request.getTaskType() == MAINTENANCEAPI.TaskType.MAKE_DEVICE) {
      builder.addAllMakeDeviceSettings(toMakeDeviceSettingsList(
          request.getMakeDeviceSettingsList()));
    }
    // A copy-family request without copy settings gets a descriptor with no copy settings at all.
    if (isCopyTaskType(request.getTaskType()) &&
        request.hasCopyFilesSettings()) {
      assert principal != null;
      // The management permission is checked before the run-as-user flag, so a caller lacking it
      // gets an access error even when run_as_user is also set.
      if (request.getTaskType() == MAINTENANCEAPI.TaskType.RECODE_FILES ||
          request.getTaskType() == MAINTENANCEAPI.TaskType.PUSH_DATA ||
          request.getTaskType() == MAINTENANCEAPI.TaskType.PULL_DATA) {
        // Recoding and copying between external locations and Peldavik require task management rights
        // and never run as a user.
        principal.checkPermission(Permission.MAINTENANCE_TASK_MANAGE);
        checkArgument(!request.getCopyFilesSettings().getRunAsUser(),
            "Cannot run %s task as a user. Remove run_as_user option and retry", request.getTaskType());
      }
      builder.setCopyFilesSettings(toCopyFilesSettings(request.getTaskType(), request.getCopyFilesSettings(), tenants,
          principal));
    }

    // Delete-files settings use the first target volume, whose tenant decides the delegation
    // credentials when running as a user.
    if (request.getTaskType() ==
        MAINTENANCEAPI.TaskType.DELETE_FILES_IN_VOLUMES) {
      assert request.getTargetVolumeCount() == 1;

      builder.setDeleteFilesSettings(
          toDeleteFilesSettings(request.getDeleteFilesSettings(),
              request.getTargetVolumeBytes(0),
              tenants, principal));
    }

    // Schema updates get the fixed priority 99 whatever was requested, and toTaskPriority reports
    // it as VERY_HIGH. Other types map the requested level, for example HIGH to 20.
    if (request.getTaskType() == MAINTENANCEAPI.TaskType.UPDATE_DATABASE_SCHEMA) {
      builder.setTaskPriority(DATABASE_SCHEMA_TASK_PRIORITY);
    }
    else {
      builder.setTaskPriority(toPriorityValue(request.getTaskPriority()));
    }

    return builder.build();
  }

  private static MAINTENANCEDATAMODEL.DeleteFilesSettings
    toDeleteFilesSettings(
      MAINTENANCEAPI.DeleteFilesSettings settings,
      ByteString volumeUuid,
      VolumeDatabase tenants,
      AuthorizedPrincipal principal) {
    RPC.UserCredentials delegationCredentials;
    // Run-as-user is true only when the field is present and set to true.
    boolean runAsUser = settings.hasRunAsUser() &&
                            settings.getRunAsUser();
    // As a user, credentials come from the principal for the tenant of the target volume, and the
    // user-level delete permission is required. Otherwise no credentials are attached and the
    // root-level delete permission is required.
    if (runAsUser) {
        ByteString tenantUuid = tenants.getTenantIdForVolume(volumeUuid);
        delegationCredentials = principal.getDelegationCredentials(tenantUuid);
        principal.checkPermission(Permission.DELETE_FILES_AS_USER);
    } else {
        delegationCredentials = null;
        principal.checkPermission(Permission.DELETE_FILES_AS_ROOT);
    }

    MAINTENANCEDATAMODEL.DeleteFilesSettings.Builder builder =
        MAINTENANCEDATAMODEL.DeleteFilesSettings.newBuilder();
    // The directory path is copied in every case. run_as_user is copied only when present, so an
    // absent flag stays absent.
    builder.setDirectoryPath(settings.getDirectoryPath());
    if (settings.hasRunAsUser()) {
        builder.setRunAsUser(settings.getRunAsUser());
    }
    if (delegationCredentials != null) {
        builder.setDelegationCredentials(delegationCredentials);
    }
    return builder.build();
  }

  @SneakyThrows
  public static MAINTENANCEAPI.TaskState toTaskState(
      MAINTENANCEDATAMODEL.TaskState.State taskState) {
    switch (taskState) {
      case SCHEDULED: return MAINTENANCEAPI.TaskState.SCHEDULED;
      case QUEUED: return MAINTENANCEAPI.TaskState.QUEUED;
      case RUNNING: return MAINTENANCEAPI.TaskState.RUNNING;
      case FINISHED: return MAINTENANCEAPI.TaskState.FINISHED;
      case FAILED: return MAINTENANCEAPI.TaskState.FAILED;
      case PREEMPTING:
      case CANCELING: return MAINTENANCEAPI.TaskState.CANCELLING;
      case CANCELED: return MAINTENANCEAPI.TaskState.CANCELED;
    }
    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
        "Unsupported task state: %s", taskState);
  }

  /**
   * Reverse of toTaskDataModelType for stored records. The per-device, per-volume and batch
   * variants of a family all report the family's API type; for example, DRAIN_METADATA_DEVICE
   * reports DRAIN. Scrub, placement and copy records need their settings to tell which API type
   * applies.
   */
  public static MAINTENANCEAPI.TaskType toApiTaskType(
      TaskRecord task) {
    switch (task.getTaskType()) {
      case CATCH_UP:
      case CATCH_UP_METADATA:
      case CATCH_UP_DATA:
      case CATCH_UP_METADATA_DEVICE:
      case CATCH_UP_DATA_DEVICE:
        return MAINTENANCEAPI.TaskType.CATCH_UP;

      case CHECK_FILES_IN_VOLUMES:
      case CHECK_FILES_IN_VOLUME:
        return MAINTENANCEAPI.TaskType.CHECK_FILES;

      case CLEANUP:
      case CLEANUP_VOLUME:
      case CLEANUP_DATA_DEVICE:
      case CLEANUP_METADATA_DEVICE:
      case CLEANUP_REGISTRY_DEVICE:
        return MAINTENANCEAPI.TaskType.CLEANUP;

      case CONVERT_FILES_IN_VOLUMES:
      case CONVERT_FILES_IN_VOLUME:
        return MAINTENANCEAPI.TaskType.CONVERT_FILES_IN_VOLUMES;

      case SCRUB:
      case SCRUB_VOLUME:
        // One data-model type, two API types: the update-file-sizes-only flag set by
        // toTaskDescriptor turns the record back into UPDATE_FILE_SIZES.
        if (task.getScrubSettings().getUpdateFileSizesOnly()) {
          return MAINTENANCEAPI.TaskType.UPDATE_FILE_SIZES;
        } else {
          return MAINTENANCEAPI.TaskType.SCRUB;
        }

      case DRAIN_DEVICE:
      case DRAIN_DATA_DEVICE:
      case DRAIN_METADATA_DEVICE:
      case DRAIN_REGISTRY_DEVICE:
        return MAINTENANCEAPI.TaskType.DRAIN;

      case REGENERATE_DEVICE:
      case REGENERATE_DATA_DEVICE:
      case REGENERATE_METADATA_DEVICE:
      case REGENERATE_REGISTRY_DEVICE:
        return MAINTENANCEAPI.TaskType.REGENERATE;

      case ENFORCE_FILE_PLACEMENT:
      case ENFORCE_VOLUME_FILE_PLACEMENT:
      case ENFORCE_REGISTRY_PLACEMENT:
      case ENFORCE_VOLUME_PLACEMENT:
      case ENFORCE_PLACEMENT:
        // A placement record whose settings say tiering-only reports as TIERING, a type that
        // toTaskDataModelType does not accept for starting.
        if (task.getEnforcePlacementSettings().getTieringOnly()) {
          return MAINTENANCEAPI.TaskType.TIERING;
        } else {
          return MAINTENANCEAPI.TaskType.ENFORCE_PLACEMENT;
        }

    	  case REBALANCE_DATA_DEVICE:
      case REBALANCE_DATA_DEVICES:
        return MAINTENANCEAPI.TaskType.REBALANCE_DATA_DEVICES;

      case REBALANCE_METADATA:
      case REBALANCE_METADATA_DEVICES:
        return MAINTENANCEAPI.TaskType.REBALANCE_METADATA_DEVICES;

      case FSTRIM:
      case FSTRIM_DEVICE:
        return MAINTENANCEAPI.TaskType.FSTRIM;

      case MAKE_DEVICE:
      case MAKE_DEVICES:
          return MAINTENANCEAPI.TaskType.MAKE_DEVICE;

      case ERASE_VOLUMES:
      case ERASE_VOLUME:
      	return MAINTENANCEAPI.TaskType.ERASE_VOLUMES;

      case ERASE_SNAPSHOTS:
      case ERASE_SNAPSHOT:
        return MAINTENANCEAPI.TaskType.ERASE_SNAPSHOTS;

      case DELETE_FILES_IN_VOLUMES:
      case DELETE_FILES_IN_VOLUME:
        return MAINTENANCEAPI.TaskType.DELETE_FILES_IN_VOLUMES;

      // The type is derived per job. [MOVE, MOVE] reports MOVE_FILES, [MOVE, COPY] reports
      // COPY_FILES as soon as the second job differs, and a batch with no jobs falls back to
      // COPY_FILES.
      case COPY_FILES_BATCH: {
        MAINTENANCEAPI.TaskType result = null;
        for (MAINTENANCEDATAMODEL.CopyFilesSettings.Job job :
            task.getCopyFilesSettings().getJobList()) {
          MAINTENANCEAPI.TaskType type =
              copyJobTaskType(job);
          if (result == null) {
            result = type;
          } else if (result != type) {
            // Jobs of different types are reported as the more general COPY_FILES type.
            return MAINTENANCEAPI.TaskType.COPY_FILES;
          }
        }
        if (result == null) {
          result = MAINTENANCEAPI.TaskType.COPY_FILES;
        }
        return result;
      }
      case COPY_FILES: {
          // A single-job record reports the type of that job; with assertions enabled, any other
          // job count fails here.
          assert task.getCopyFilesSettings().getJobCount() == 1 :
              "Copy job settings expected one job, but got: "
              + task.getCopyFilesSettings().getJobCount();
          return copyJobTaskType(
              task.getCopyFilesSettings().getJob(0));
      }
      case RELEASE_ROLLOUTS:
      case RELEASE_ROLLOUT:
        return MAINTENANCEAPI.TaskType.RELEASE_ROLLOUT;

      case REACCOUNT_VOLUME:
      case REACCOUNT_VOLUMES:
        return MAINTENANCEAPI.TaskType.REACCOUNT_VOLUMES;

      case UPDATE_VOLUME:
      case UPDATE_VOLUMES:
        return MAINTENANCEAPI.TaskType.UPDATE_DATABASE_SCHEMA;

      case RETENTION_CLEANUP_VOLUME:
      case RETENTION_CLEANUP_VOLUMES:
        return MAINTENANCEAPI.TaskType.RETENTION_CLEANUP;
    }

    // A stored type without a case throws UnsupportedOperationException instead of an RPC error.
    throw new
        UnsupportedOperationException("Unsupported task type: " + task.getTaskType());
  }

  /**
   * Converts in order, one API entry for each data-model entry.
   */
  public static List<MAINTENANCEAPI.MakeDeviceSettings>
      toApiMakeDeviceSettingsList(
          List<MAINTENANCEDATAMODEL.MakeDeviceSettings> makeDeviceSettings) {
    List<MAINTENANCEAPI.MakeDeviceSettings> result = new ArrayList<>();
    for (MAINTENANCEDATAMODEL.MakeDeviceSettings s : makeDeviceSettings) {
      result.add(toApiMakeDeviceSettings(s));
    }
    return result;
  }

  public static MAINTENANCEAPI.MakeDeviceSettings
      toApiMakeDeviceSettings(
          MAINTENANCEDATAMODEL.MakeDeviceSettings makeDeviceSettings) {
    // Mirror of toMakeDeviceSettings; only the two enum conversions can fail.
    return MAINTENANCEAPI.MakeDeviceSettings.newBuilder()
        .setServiceUuid(makeDeviceSettings.getServiceUuid())
        .setFsType(toApiFsType(makeDeviceSettings.getFsType()))
        .setDeviceType(toApiDeviceType(makeDeviceSettings.getDeviceType()))
        .setDevicePath(makeDeviceSettings.getDevicePath())
        .addAllInitialDeviceTag(makeDeviceSettings.getInitialDeviceTagList())
        .build();
  }

  @SneakyThrows
  private static MAINTENANCEAPI.MakeDeviceSettings.DeviceType toApiDeviceType(
      MAINTENANCEDATAMODEL.MakeDeviceSettings.DeviceType deviceType) {
    switch (deviceType) {
      case DATA:
        return MAINTENANCEAPI.MakeDeviceSettings.DeviceType.DATA;
      case METADATA:
        return MAINTENANCEAPI.MakeDeviceSettings.DeviceType.METADATA;
      case REGISTRY:
        return MAINTENANCEAPI.MakeDeviceSettings.DeviceType.REGISTRY;
    }
    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
        "Unsupported device type: " + deviceType);
  }

  /**
   * Same pattern as toApiDeviceType, for the two file system types.
   */
  @SneakyThrows
  private static MAINTENANCEAPI.MakeDeviceSettings.FsType toApiFsType(
      MAINTENANCEDATAMODEL.MakeDeviceSettings.FsType fsType) {
    switch (fsType) {
      case EXT4:
        return MAINTENANCEAPI.MakeDeviceSettings.FsType.EXT4;
      case XFS:
        return MAINTENANCEAPI.MakeDeviceSettings.FsType.XFS;
    }
    throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
        "Unsupported file system type: " + fsType);
  }

  /**
   * Jobs convert in order; run_as_user is copied only when present in the stored settings.
   */
  public static MAINTENANCEAPI.CopyFilesSettings toApiCopyFilesSettings(
      MAINTENANCEDATAMODEL.CopyFilesSettings copyFilesSettings) {
    MAINTENANCEAPI.CopyFilesSettings.Builder builder =
        MAINTENANCEAPI.CopyFilesSettings.newBuilder();
    for (MAINTENANCEDATAMODEL.CopyFilesSettings.Job job :
            copyFilesSettings.getJobList()) {
      builder.addJob(toApiCopyJob(job));
    }
    if (copyFilesSettings.hasRunAsUser()) {
      builder.setRunAsUser(copyFilesSettings.getRunAsUser());
    }
    return builder.build();
  }

  /**
   * Optional parts are copied only when present. The commit action goes into the API field named
   * OBSOLETECommitAction.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job toApiCopyJob(
      MAINTENANCEDATAMODEL.CopyFilesSettings.Job job) {
    MAINTENANCEAPI.CopyFilesSettings.Job.Builder builder =
        MAINTENANCEAPI.CopyFilesSettings.Job.newBuilder();
    if (job.hasSource()) {
      builder.setSource(toApiCopyLocation(job.getSource()));
    }
    if (job.hasDestination()) {
      builder.setDestination(toApiCopyLocation(job.getDestination()));
    }
    for (int i = 0; i < job.getFilterCount(); ++i) {
      builder.addFilter(toApiCopyFilter(job.getFilter(i)));
    }
    if (job.hasDestinationFileSettings()) {
      builder.setDestinationFileSettings(
          toApiDestinationFileSettings(job.getDestinationFileSettings()));
    }
    if (job.hasCommitAction()) {
      builder.setOBSOLETECommitAction(toApiCommitAction(job.getCommitAction()));
    }
    return builder.build();
  }

  /**
   * Each location kind present is converted independently, as in toCopyLocation, but here without
   * any permission check.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.Location toApiCopyLocation(
      MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location location) {
    MAINTENANCEAPI.CopyFilesSettings.Job.Location.Builder builder =
        MAINTENANCEAPI.CopyFilesSettings.Job.Location.newBuilder();
    if (location.hasPeldavik()) {
      builder.setPeldavik(toApiPeldavikLocation(location.getPeldavik()));
    }
    if (location.hasS3Bucket()) {
      builder.setS3Bucket(toApiS3Bucket(location.getS3Bucket()));
    }
    if (location.hasAzureContainer()) {
      builder.setAzureContainer(toApiAzureContainer(location.getAzureContainer()));
    }
    if (location.hasExternalStorageLocationUuid()) {
      builder.setExternalStorageLocationUuid(location.getExternalStorageLocationUuid());
    }
    return builder.build();
  }

  /**
   * URL and access key are copied as bytes.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.Location.AzureContainer toApiAzureContainer(
      MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer container) {
    return MAINTENANCEAPI.CopyFilesSettings.Job.Location.AzureContainer.newBuilder()
        .setUrlBytes(container.getUrlBytes())
        .setAccessKeyBytes(container.getAccessKeyBytes())
        .build();
  }

  private static MAINTENANCEAPI.CopyFilesSettings.Job.Location.S3Bucket
      toApiS3Bucket(
          MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket s3Bucket) {
    MAINTENANCEAPI.CopyFilesSettings.Job.Location.S3Bucket.Builder builder =
        MAINTENANCEAPI.CopyFilesSettings.Job.Location.S3Bucket.newBuilder()
            .setUrlBytes(s3Bucket.getUrlBytes())
            .setAccessKeyIdBytes(s3Bucket.getAccessKeyIdBytes())
            .setAccessKeySecretBytes(s3Bucket.getAccessKeySecretBytes());
    if (s3Bucket.hasPrefix()) {
      builder.setPrefix(s3Bucket.getPrefix());
    }
    return builder.build();
  }

  /**
   * Mirror of toPeldavikLocation; delegation credentials stored on the data-model location are not
   * part of the API location built here.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik
      toApiPeldavikLocation(
          MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik location) {
    MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik.Builder builder =
        MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik.newBuilder();
    for (int i = 0; i < location.getRegistryCount(); ++i) {
      builder.addRegistryBytes(location.getRegistryBytes(i));
    }
    if (location.hasVolume()) {
      builder.setVolumeBytes(location.getVolumeBytes());
    }
    if (location.hasPath()) {
      builder.setPathBytes(location.getPathBytes());
    }
    if (location.hasSnapshotVersion()) {
      builder.setSnapshotVersion(location.getSnapshotVersion());
    }
    return builder.build();
  }

  /**
   * Type, operator and value are each copied only when set.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.Filter
      toApiCopyFilter(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter filter) {
    MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Builder builder =
        MAINTENANCEAPI.CopyFilesSettings.Job.Filter.newBuilder();
    if (filter.hasType()) {
      builder.setType(toApiFilterType(filter.getType()));
    }
    if (filter.hasOperator()) {
      builder.setOperator(toApiFilterOperator(filter.getOperator()));
    }
    if (filter.hasValue()) {
      builder.setValue(filter.getValue());
    }
    return builder.build();
  }

  /**
   * Same three filter types as toFilterType, mapped in the other direction; anything else throws.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Type toApiFilterType(
      MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Type t) {
    switch (t) {
      case CURRENT_FILE_SIZE:
        return MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Type
            .CURRENT_FILE_SIZE;
      case LAST_ACCESS_AGE_S:
        return MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Type
            .LAST_ACCESS_AGE_S;
      case LAST_MODIFICATION_AGE_S:
        return MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Type
            .LAST_MODIFICATION_AGE_S;
    }
    throw new UnsupportedOperationException("Unknown copy job filter type: " + t);
  }

  /**
   * Same five operators as toFilterOperator, mapped in the other direction.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Operator
      toApiFilterOperator(
          MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Filter.Operator operator) {
    switch (operator) {
      case SMALLER_THAN:
        return MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Operator
            .SMALLER_THAN;
      case LARGER_THAN:
        return MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Operator
            .LARGER_THAN;
      case EQUALS:
        return MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Operator
            .EQUALS;
      case SMALLER_THAN_OR_EQUAL_TO:
        return MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Operator
            .SMALLER_THAN_OR_EQUAL_TO;
      case LARGER_THAN_OR_EQUAL_TO:
        return MAINTENANCEAPI.CopyFilesSettings.Job.Filter.Operator
            .LARGER_THAN_OR_EQUAL_TO;
    }
    throw new UnsupportedOperationException("Unknown copy job filter operator: " +
        operator);
  }

  /**
   * Create behavior and redundancy setting are copied when set; the ownership flag is written in
   * every case from the stored value.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings
      toApiDestinationFileSettings(
          MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings settings) {
    MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.Builder
        builder =
            MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.newBuilder();
    if (settings.hasCreateBehavior()) {
      builder.setCreateBehavior(toApiCreateBehavior(settings.getCreateBehavior()));
    }
    if (settings.hasRedundancySetting()) {
      builder.setRedundancySetting(
          toApiRedundancySetting(settings.getRedundancySetting()));
    }
    builder.setChangeOwnership(settings.getChangeOwnership());
    return builder.build();
  }

  /**
   * The three creation behaviors map back one-to-one; anything else throws.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
      toApiCreateBehavior(
          MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior behavior) {
    switch (behavior) {
      case FAIL_IF_FILE_EXISTS:
        return MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
            .FAIL_IF_FILE_EXISTS;
      case OVERWRITE_EXISTING_FILE:
        return MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
            .OVERWRITE_EXISTING_FILE;
      case OVERWRITE_EXISTING_FILE_IF_OLDER:
        return MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior
            .OVERWRITE_EXISTING_FILE_IF_OLDER;
    }
    throw new UnsupportedOperationException("Unknown create behavior: " + behavior);
  }

  /**
   * Only APPLY_DESTINATION_POLICY_RULES is mapped back; any other value throws.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.RedundancySetting
      toApiRedundancySetting(
          MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.RedundancySetting setting) {
    switch (setting) {
      case APPLY_DESTINATION_POLICY_RULES:
        return MAINTENANCEAPI.CopyFilesSettings.Job.DestinationFileSettings.RedundancySetting
            .APPLY_DESTINATION_POLICY_RULES;
    }
    throw new UnsupportedOperationException("Unknown redundancy setting: " + setting);
  }

  /**
   * Seven actions one-to-one. The cases are listed in a different order from toCommitAction, but
   * each maps to its namesake.
   */
  private static MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
      toApiCommitAction(
          MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction action) {
    switch (action) {
      case DELETE_SOURCE_FILE:
        return MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
            .DELETE_SOURCE_FILE;
      case MOVE_TO_EXTERNAL_LOCATION:
        return MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
            .MOVE_TO_EXTERNAL_LOCATION;
      case COPY_TO_EXTERNAL_LOCATION:
        return MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
            .COPY_TO_EXTERNAL_LOCATION;
      case COPY_FROM_EXTERNAL_LOCATION:
      return MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
          .COPY_FROM_EXTERNAL_LOCATION;
      case MOVE_FROM_EXTERNAL_LOCATION:
        return MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
            .MOVE_FROM_EXTERNAL_LOCATION;
      case DELETE_EXTERNAL_LOCATION:
        return MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction
            .DELETE_EXTERNAL_LOCATION;
      case NONE:
        return MAINTENANCEAPI.CopyFilesSettings.Job.CommitAction.NONE;
    }
    throw new UnsupportedOperationException("Unknown commit action: " + action);
  }

  /**
   * Path and run_as_user are copied only when present; delegation credentials are not part of the
   * API result.
   */
  public static MAINTENANCEAPI.DeleteFilesSettings toApiDeleteFilesSettings(
      MAINTENANCEDATAMODEL.DeleteFilesSettings deleteFilesSettings) {
    MAINTENANCEAPI.DeleteFilesSettings.Builder builder =
        MAINTENANCEAPI.DeleteFilesSettings.newBuilder();
    if (deleteFilesSettings.hasDirectoryPath()) {
      builder.setDirectoryPathBytes(deleteFilesSettings.getDirectoryPathBytes());
    }
    if (deleteFilesSettings.hasRunAsUser()) {
      builder.setRunAsUser(deleteFilesSettings.getRunAsUser());
    }
    return builder.build();
  }

  /**
   * Buckets by lower bound: 40 and above is VERY_HIGH, 20 to 39 HIGH, 0 to 19 NORMAL, -20 to -1
   * LOW, and below -20 VERY_LOW. For example, 99 gives VERY_HIGH, 19 gives NORMAL and -21 gives
   * VERY_LOW.
   */
  public static MAINTENANCEAPI.TaskPriority toTaskPriority(int taskPriority) {
    if (taskPriority >= 40) {
      return MAINTENANCEAPI.TaskPriority.VERY_HIGH;
    } else if (taskPriority >= 20) {
      return MAINTENANCEAPI.TaskPriority.HIGH;
    } else if (taskPriority >= 0) {
      return MAINTENANCEAPI.TaskPriority.NORMAL;
    } else if (taskPriority >= -20) {
      return MAINTENANCEAPI.TaskPriority.LOW;
    } else {
      return MAINTENANCEAPI.TaskPriority.VERY_LOW;
    }
  }

  /**
   * Each fixed value is the lower bound of its bucket in toTaskPriority, so HIGH maps to 20 and
   * back to HIGH; VERY_LOW's -40 also lies in its own bucket. NORMAL uses the configurable
   * constant, default 0; a configured value of 25 would be reported back as HIGH.
   */
  private static int toPriorityValue(MAINTENANCEAPI.TaskPriority taskPriority) {
    switch (taskPriority) {
      case VERY_HIGH:
        return 40;
      case HIGH:
        return 20;
      case NORMAL:
        return MANUAL_TASK_PRIORITY.get();
      case LOW:
        return -20;
      case VERY_LOW:
        return -40;
    }
    // An enum constant without a case falls through to -99, which toTaskPriority reports as
    // VERY_LOW.
    return -99;
  }

  /**
   * The general FILES task type includes the move, recode, copy, push and pull task types. The task type is
   * distilled from the attributes of a CopyJobInfo.
   *
   * See also MAINTENANCEAPI.TaskType.
   *
   * @param job The job definition to get a task type for.
   * @return One of the task type values for copy tasks: MOVE_FILES, RECODE_FILES, COPY_FILES, PULL_DATA,
   *     PUSH_DATA.
   */
  static MAINTENANCEAPI.TaskType copyJobTaskType(
      MAINTENANCEDATAMODEL.CopyFilesSettings.Job job) {
    // Classification is left to CopyJobInfo; this method only maps its copy type onto API types,
    // and a copy type without a case throws.
    CopyJobInfo info = new CopyJobInfo(job);

    CopyType copyType = info.getCopyType();
    switch (copyType) {
      case COPY:
        return MAINTENANCEAPI.TaskType.COPY_FILES;
      case MOVE:
        return MAINTENANCEAPI.TaskType.MOVE_FILES;
      case RECODE:
        return MAINTENANCEAPI.TaskType.RECODE_FILES;
      case CLOUD_TO_PELDAVIK:
        return MAINTENANCEAPI.TaskType.PULL_DATA;
      case PELDAVIK_TO_CLOUD:
        // With assertions enabled, these confirm that a push job moves to an external location,
        // from a Peldavik source, with a non-empty destination storage location uuid.
        assert info.getCommitAction() ==
            MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.MOVE_TO_EXTERNAL_LOCATION;
        assert info.getSource().getLocationType() == LocationType.PELDAVIK;
        assert !ByteStrings.isNullOrEmpty(info.getDestination().getExternalStorageLocationUuid());
        return MAINTENANCEAPI.TaskType.PUSH_DATA;
      default:
        throw new UnsupportedOperationException("Unsupported copy type: " + copyType);
    }
  }

  private static boolean isCopyTaskType(MAINTENANCEAPI.TaskType taskType) {
    return COPY_TASK_TYPES.contains(taskType);
  }

  /**
   * Acts on COPY_FILES only. Each job whose destination is an S3 bucket with a non-empty prefix,
   * and whose source is not an S3 bucket, gets the prefix appended to the destination URL and the
   * prefix cleared. For example, URL base with prefix dir becomes base/dir; base/ with dir also
   * becomes base/dir; and base with /dir becomes base/dir. Other task types are returned
   * unchanged.
   */
  private static MAINTENANCEAPI.StartTaskRequest withNormalizedS3Prefix(MAINTENANCEAPI.StartTaskRequest request) {
    if (request.getTaskType() != MAINTENANCEAPI.TaskType.COPY_FILES) {
      return request;
    }
    MAINTENANCEAPI.CopyFilesSettings settings = request.getCopyFilesSettings();
    MAINTENANCEAPI.CopyFilesSettings.Builder settingsBuilder = request.getCopyFilesSettings().toBuilder();
    for (int i = 0; i < settings.getJobCount(); i++) {
      MAINTENANCEAPI.CopyFilesSettings.Job job = settings.getJob(i);
      // Jobs that read from S3 keep their destination as given.
      if (job.getSource().hasS3Bucket()) {
        continue;
      }
      if (!job.getDestination().hasS3Bucket() || !job.getDestination().getS3Bucket().hasPrefix()) {
        continue;
      }
      String url = job.getDestination().getS3Bucket().getUrl();
      String prefix = job.getDestination().getS3Bucket().getPrefix();
      if (Strings.isNullOrEmpty(prefix)) {
        continue;
      }
      MAINTENANCEAPI.CopyFilesSettings.Job.Builder jobBuilder = job.toBuilder();
      // A slash is added only when neither the URL nor the prefix has one at the joint.
      if (!url.endsWith("/") && !prefix.startsWith("/")) {
        url += "/";
      }
      url += prefix;
      // Clearing the prefix keeps it from being applied a second time when toS3Bucket converts the
      // bucket.
      settingsBuilder.setJob(i, jobBuilder.setDestination(
          job.getDestination().toBuilder()
              .setS3Bucket(
                  job.getDestination().getS3Bucket().toBuilder()
                      .setUrl(url)
                      .clearPrefix())));
    }
    // Only the copy settings are replaced; the rest of the request is kept.
    return request.toBuilder().setCopyFilesSettings(settingsBuilder).build();
  }

  /**
   * For RECODE_FILES and PULL_DATA, each job's destination is replaced by a Peldavik location
   * built from the source. For RECODE_FILES it holds the source volume alone; for PULL_DATA it
   * holds the volume plus the source path when there is one. The caller's whole destination is
   * discarded, and the source's registries and snapshot version are not carried over. Other types
   * are returned unchanged.
   */
  private static MAINTENANCEAPI.StartTaskRequest normalizeRecodeLocations(
      MAINTENANCEAPI.StartTaskRequest start) {
    MAINTENANCEAPI.TaskType taskType = start.getTaskType();
    if (taskType != MAINTENANCEAPI.TaskType.RECODE_FILES && taskType != MAINTENANCEAPI.TaskType.PULL_DATA) {
      return start;
    }
    MAINTENANCEAPI.CopyFilesSettings settings = start.getCopyFilesSettings();
    MAINTENANCEAPI.CopyFilesSettings.Builder copy = start.getCopyFilesSettings().toBuilder();
    for (int i = 0; i < settings.getJobCount(); i++) {
      MAINTENANCEAPI.CopyFilesSettings.Job job = settings.getJob(i);
      MAINTENANCEAPI.CopyFilesSettings.Job.Builder jobCopy = job.toBuilder();
      MAINTENANCEAPI.CopyFilesSettings.Job.Location source = job.getSource();
      MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik.Builder srcCopy =
          MAINTENANCEAPI.CopyFilesSettings.Job.Location.Peldavik.newBuilder().setVolumeBytes(
              source.getPeldavik().getVolumeBytes());
      if (taskType == MAINTENANCEAPI.TaskType.PULL_DATA && source.getPeldavik().hasPath()) {
        srcCopy.setPathBytes(source.getPeldavik().getPathBytes());
      }
      jobCopy.setDestination(
          MAINTENANCEAPI.CopyFilesSettings.Job.Location.newBuilder().setPeldavik(srcCopy));
      copy.setJob(i, jobCopy);
    }
    // Only the copy settings are replaced; the rest of the request is kept.
    return start.toBuilder().setCopyFilesSettings(copy).build();
  }
}
