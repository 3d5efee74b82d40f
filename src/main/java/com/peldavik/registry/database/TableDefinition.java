/*
 * Describes one registry table: its handle, kind, numeric index, key prefix and message prototype,
 * plus, for secondary tables, the primary table's handle and a key function. The constructor is
 * private, so definitions come only from the four static factories. Each factory fixes the kind
 * and leaves null the fields that kind does not use. TableRegistry2 reads these public fields to
 * build the table objects.
 */
package com.peldavik.registry.database;

import com.google.protobuf.Message;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;

import java.util.function.Function;

/**
 * A factory to create table definition in a correct way.
 */
public class TableDefinition {

    public final DIRDATAMODEL.TableHandle handle;
    public final TableKind kind;

    public final int index;
    public final String prefix;
    /**
     * Set only by secondary(), where it holds the primary table's handle.
     */
    public final DIRDATAMODEL.TableHandle secondaryHandle;
    /**
     * Set only by secondary() and passed unchanged to the SecondaryIndex.
     */
    public final Function keyFunction;
    /**
     * Message prototype; null for secondary definitions.
     */
    public final Message message;

    /**
     * Set only by exclusiveWithCodec; when it is null, the registry picks a default codec for the
     * kind.
     */
    public final KeyCodec codec;

    private TableDefinition(
                                            TableHandle handle,
                                            TableKind kind,
                                            int index,
                                            String prefix,
                                            Message message,
                                            TableHandle secondaryHandle,
                                            Function keyFunction,
                                            KeyCodec codec) {
        this.handle = handle;
        this.kind = kind;
        this.index = index;
        this.prefix = prefix;
        this.message = message;
        this.secondaryHandle = secondaryHandle;
        this.keyFunction = keyFunction;
        this.codec = codec;
        // Null is allowed; any other prefix must end with ':', otherwise construction fails when
        // assertions are enabled.
        assert prefix == null || prefix.endsWith(":") : prefix;
    }

    /**
     * Exclusive table with no prefix; the registry gives it the default key codec.
     */
    public static TableDefinition exclusive(TableHandle handle,
                                                              int index,
                                                              Message message) {
        return new TableDefinition(handle, TableKind.EXCLUSIVE, index, null,
                message, null, null, null);
    }

    public static TableDefinition exclusiveWithCodec(TableHandle handle,
                                                                       int index,
                                                                       Message message,
                                                                       KeyCodec codec) {
        return new TableDefinition(handle, TableKind.EXCLUSIVE, index, null,
                message, null, null, codec);
    }

    /**
     * Shared table identified by index plus prefix; the registry builds a prefix codec from the
     * prefix.
     */
    public static TableDefinition shared(TableHandle handle,
                                                           int index,
                                                           String prefix,
                                                           Message message) {
        return new TableDefinition(handle, TableKind.SHARED, index, prefix,
                message, null, null, null);
    }

    /**
     * Carries no message and no codec. The registry looks up primary among the tables it has
     * already built, so primary's definition should come earlier in the array.
     */
    public static TableDefinition secondary(TableHandle handle,
                                            int index,
                                            String prefix,
                                            TableHandle primary,
                                            Function keyFunction) {
        return new TableDefinition(handle, TableKind.SECONDARY, index, prefix,
                null, primary, keyFunction, null);
    }

}
