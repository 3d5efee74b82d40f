package com.peldavik.metadata.changestream;

/**
 * The kinds of change events published for a volume; the name is the event type in the message.
 */
public enum ChangeType {
    /**
     * The constant's name is the event type in the message, so renaming one changes what consumers
     * receive.
     */
    CREATE_FILE,
    CHANGE_FILE,
    DELETE_FILE,
    CREATE_DIRECTORY,
    DELETE_DIRECTORY
}
