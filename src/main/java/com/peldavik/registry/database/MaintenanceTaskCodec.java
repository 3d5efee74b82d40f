package com.peldavik.registry.database;

import com.peldavik.maintenance.TaskId;

import java.nio.charset.StandardCharsets;

/**
 * Keys of the maintenance task table: a {@link TaskId} is stored in its canonical form (every part
 * zero-padded), so a task's key sorts in task id order and a root task's key is the prefix of the
 * keys of its sub tasks. A key that holds no task id (the empty bound of a scan) is stored as is.
 */
public class MaintenanceTaskCodec implements KeyCodec {

    private static final byte[] NO_PREFIX = new byte[0];

    @Override
    public byte[] encode(String key) {
        TaskId taskId = TaskId.parse(key);
        // Parsing and printing again pads every part, so two spellings of one task id give one
        // key.
        return (taskId == null ? key : taskId.toString()).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] prefix() {
        return NO_PREFIX;
    }

    @Override
    public String decode(byte[] key) {
        // Returns the stored (canonical) form, which may differ from the string that was encoded.
        return new String(key, StandardCharsets.UTF_8);
    }
}
