package com.peldavik.ui.webconsole.client.data.tasks;

/**
 * Facade for repository of maintenance task data. From here we can get maintenance
 * task data and its state.
 */
public interface MaintenanceTaskRepository extends TaskRepository {

}
