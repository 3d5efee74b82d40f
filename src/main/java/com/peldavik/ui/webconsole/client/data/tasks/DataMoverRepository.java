package com.peldavik.ui.webconsole.client.data.tasks;

import javax.inject.Singleton;

/**
 * Facade for repository of data mover data. From here we can get data mover
 * data and its state.
 */
@Singleton
public interface DataMoverRepository extends TaskRepository
{

}
