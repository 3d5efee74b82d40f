package com.peldavik.database;

/**
 * A listing of possible states of the database system.
 */
public enum DatabaseState {
    /**
     * States move from CREATED to RUNNING to TERMINATED in this class.
     */
    CREATED, INITIALIZED, RUNNING, TERMINATED
}
