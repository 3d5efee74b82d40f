/*
 * Maps layout versions 6 and 7 to the database, file-index and link-index versions, and holds one
 * instance-level layoutVersion that drives the index layout objects it builds. Static helpers
 * answer version questions for any number, while the instance methods apply them to the stored
 * version. The configured version is read from a named integer setting created with
 * CURRENT_LAYOUT_VERSION.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.metadata.index.table.DirectoryTreeIndex;
import com.peldavik.metadata.index.table.DynamicFileMetadataIndex;
import com.peldavik.metadata.index.table.FileIdIndex;
import com.peldavik.proto.DBDATAMODEL.IndexComparator;
import com.peldavik.proto.DBDATAMODEL.IndexComparator.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Version number of the database schema.
 */
public class MetadataLayout {

    // oldest supported layout
    public static final int LAYOUT_VERSION_6 = 6;
    // current
    public static final int LAYOUT_VERSION_7 = 7;
    static final int CURRENT_LAYOUT_VERSION = LAYOUT_VERSION_7;

    /**
     * Holds exactly the versions toDbLayoutVersion accepts; a version added here needs a matching
     * case there or conversion throws.
     */
    public static final Set SUPPORTED_VERSIONS = Collections
            .unmodifiableSet(new HashSet<>(
                    Arrays.asList(LAYOUT_VERSION_6, LAYOUT_VERSION_7)));

    /**
     * Both supported layouts share database layout 5; any other value, including the unset -1,
     * throws IllegalArgumentException.
     */
    public static int toDbLayoutVersion(int layoutVersion) {
        switch (layoutVersion) {

        case MetadataLayout.LAYOUT_VERSION_6:
        case MetadataLayout.LAYOUT_VERSION_7:
            return 5;
        }
        throw new IllegalArgumentException(
                "Unknown database metadata layout version " + layoutVersion
                        + ". "
                        + "An update of the Examplecorp metadata service may be required.");
    }

    /**
     * Example: version 6 gives file index 2 and version 7 gives 6; values below 6 are not rejected
     * and also give 2.
     */
    public static int getFileIndexVersion(int version) {
        if (version < MetadataLayout.LAYOUT_VERSION_7) {
            return 2;
        }
        assert version >= MetadataLayout.LAYOUT_VERSION_7;
        return 6;
    }

    /**
     * Same split at 7: link index 3 below it, 7 from it on.
     */
    public static int getLinkIndexVersion(int version) {
        if (version < MetadataLayout.LAYOUT_VERSION_7) {
            return 3;
        }
        assert version >= MetadataLayout.LAYOUT_VERSION_7;
        return 7;
    }

    /**
     * Read through getConfiguredLayoutVersion; created under the key database.layoutVersion with
     * CURRENT_LAYOUT_VERSION.
     */
    private final static IntegerConstant LAYOUT_VERSION_SETTING = new IntegerConstant(
            "database.layoutVersion", CURRENT_LAYOUT_VERSION);

    public static int getConfiguredLayoutVersion() {
        return LAYOUT_VERSION_SETTING.get();
    }

    /**
     * One shared unmodifiable list in which index ids 5, 6 and 7 each compare as UNSIGNED;
     * getIndexComparators hands out this same instance.
     */
    private final static List INDEX_COMPARATORS = Collections
            .unmodifiableList(Arrays.asList(
                            DBDATAMODEL.IndexComparator
                                    .newBuilder().setIndexId(5)
                                    .setType(
                                            DBDATAMODEL.IndexComparator.Type.UNSIGNED)
                                    .build(),
                            DBDATAMODEL.IndexComparator
                                    .newBuilder()
                                    .setIndexId(6)
                                    .setType(
                                            DBDATAMODEL.IndexComparator.Type.UNSIGNED)
                                    .build(),
                            DBDATAMODEL.IndexComparator
                                    .newBuilder()
                                    .setIndexId(7)
                                    .setType(
                                            DBDATAMODEL.IndexComparator.Type.UNSIGNED)
                                    .build()));

    public static List getIndexComparators() {
        return INDEX_COMPARATORS;
    }

    public static boolean isV6OrNewer(int version) {
        return version >= LAYOUT_VERSION_6;
    }
    public static boolean isV7OrNewer(int version) {
        return version >= LAYOUT_VERSION_7;
    }

    /** The volume accounting (the usage index) is kept from layout 6 on. */
    public boolean isAccountingSupported() {
        return isV6OrNewer(layoutVersion);
    }

    public static boolean supportsIndexV7(
            int version) {
        return version >= LAYOUT_VERSION_7;
    }

    /**
     * Starts at -1 until setLayoutVersion is called; with -1, getDbLayoutVersion and getLayoutInfo
     * throw, while getChildIndexLayout and getInodeIndexLayout take the below-7 branch and build
     * versions 2 and 3.
     */
    private int layoutVersion = -1;
    public void setLayoutVersion(int layoutVersion){
        this.layoutVersion = layoutVersion;
    }
    public int getLayoutVersion(){
        return layoutVersion;
    }

    public DirectoryTreeIndex getLayoutInfo() {
        return new DirectoryTreeIndex(
                getDbLayoutVersion());
    }

    public int getDbLayoutVersion() {
        return toDbLayoutVersion(layoutVersion);
    }

    public FileIdIndex getChildIndexLayout() {
        return new FileIdIndex(
                getFileIndexVersion(layoutVersion));
    }

    public DynamicFileMetadataIndex getInodeIndexLayout() {
        return new DynamicFileMetadataIndex(
                getLinkIndexVersion(layoutVersion));
    }

    /**
     * Same test as isAccountingSupported.
     */
    public boolean isAtLeastV6() {
        return layoutVersion >= LAYOUT_VERSION_6;
    }
}
