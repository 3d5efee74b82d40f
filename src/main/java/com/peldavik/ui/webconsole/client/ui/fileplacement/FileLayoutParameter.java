/*
 * Holds fixed lookup tables for file layouts. These are data/parity block counts and, for each
 * count pair and a small or large size category, a set of block, object and segment sizes in
 * bytes. A DataParity is mapped to its PredefinedDataParity constant by field values. That
 * constant plus a Size then selects a PredefinedFileSizeParameter through getValueByKeys, and that
 * wraps the FileSizeParameter with the three byte values. Both lookups scan values() linearly and
 * return null when nothing matches. The outer class only groups these nested types.
 */
package com.peldavik.ui.webconsole.client.ui.fileplacement;

import javax.annotation.Nullable;

public class FileLayoutParameter {
    /**
     * Size categories where a value should be chosen for: blocksize, objectsize,
     * segmentsize
     */
    public enum Size {
        SMALL, LARGE,
        /**
         * No PredefinedFileSize entry uses CUSTOM, so getValueByKeys with CUSTOM always returns
         * null.
         */
        CUSTOM
    }

    /**
     * Predefined data - parity value combinations.
     */
    public static enum PredefinedDataParity {
        TWO_PLUS_ONE(new DataParity(2, 1)),
        TWO_PLUS_TWO(new DataParity(2, 2)),
        FOUR_PLUS_TWO(new DataParity(4, 2)),
        FIVE_PLUS_THREE(new DataParity(5, 3)),
        EIGHT_PLUS_TWO(new DataParity(8, 2)),
        EIGHT_PLUS_THREE(new DataParity(8, 3)),
        TWELVE_PLUS_FOUR(new DataParity(12, 4));

        /**
         * Assigned once by the constructor and never changed afterwards.
         */
        private DataParity value;

        PredefinedDataParity(DataParity value) {
            this.value = value;
        }

        public DataParity getValue() {
            return value;
        }

        @Nullable
        public static PredefinedDataParity valueOfDataParityOrNull(DataParity dataParity) {
            for (PredefinedDataParity dp : PredefinedDataParity.values()) {
                if (dp.getValue().getDataBlocks() == dataParity.getDataBlocks()
                    && dp.getValue().getParityBlocks() == dataParity.getParityBlocks()) {
                    return dp;
                }
            }
            return null;
        }
    }

    /**
     * Predefined size combinations of blocksize, objectsize, segmentsize for the
     * used dataparity param and the size category
     */
    public static enum PredefinedFileSize {
        /**
         * Multiplying by Long.valueOf(1024) unboxes to long, so the last step runs in long
         * arithmetic: the int 16*1024*1024 = 16777216 times 1024 gives 17179869184, which would
         * overflow int. Block size is 4096 and object size 8388608. Every SMALL and LARGE pair
         * differs only in block size, 4096 versus 65536.
         */
        TWO_PLUS_ONE_SMALL_SET(new PredefinedFileSizeParameter(new FileSizeParameter(4 * 1024, 8 * 1024 * 1024, 16 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.TWO_PLUS_ONE, Size.SMALL)),
        TWO_PLUS_ONE_LARGE_SET(new PredefinedFileSizeParameter(new FileSizeParameter(64 * 1024, 8 * 1024 * 1024, 16 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.TWO_PLUS_ONE, Size.LARGE)),

        TWO_PLUS_TWO_SMALL_SET(new PredefinedFileSizeParameter(new FileSizeParameter(4 * 1024, 8 * 1024 * 1024, 16 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.TWO_PLUS_TWO, Size.SMALL)),
        TWO_PLUS_TWO_LARGE_SET(new PredefinedFileSizeParameter(new FileSizeParameter(64 * 1024, 8 * 1024 * 1024, 16 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.TWO_PLUS_TWO, Size.LARGE)),

        FOUR_PLUS_TWO_SMALL_SET(new PredefinedFileSizeParameter(new FileSizeParameter(4 * 1024, 8 * 1024 * 1024, 32 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.FOUR_PLUS_TWO, Size.SMALL)),
        FOUR_PLUS_TWO_LARGE_SET(new PredefinedFileSizeParameter(new FileSizeParameter(64 * 1024, 8 * 1024 * 1024, 32 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.FOUR_PLUS_TWO, Size.LARGE)),

        /**
         * Unlike the other entries, this one uses 5 MiB objects (5242880) and a segment of
         * 40000*1024*1024 = 41943040000 bytes.
         */
        FIVE_PLUS_THREE_SMALL_SET(new PredefinedFileSizeParameter(new FileSizeParameter(4 * 1024, 5 * 1024 * 1024, 40000 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.FIVE_PLUS_THREE, Size.SMALL)),
        FIVE_PLUS_THREE_LARGE_SET(new PredefinedFileSizeParameter(new FileSizeParameter(64 * 1024, 5 * 1024 * 1024, 40000 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.FIVE_PLUS_THREE, Size.LARGE)),

        EIGHT_PLUS_TWO_SMALL_SET(new PredefinedFileSizeParameter(new FileSizeParameter(4 * 1024, 8 * 1024 * 1024, 64 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.EIGHT_PLUS_TWO, Size.SMALL)),
        EIGHT_PLUS_TWO_LARGE_SET(new PredefinedFileSizeParameter(new FileSizeParameter(64 * 1024, 8 * 1024 * 1024, 64 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.EIGHT_PLUS_TWO, Size.LARGE)),
        EIGHT_PLUS_THREE_SMALL_SET(new PredefinedFileSizeParameter(new FileSizeParameter(4 * 1024, 8 * 1024 * 1024, 64 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.EIGHT_PLUS_THREE, Size.SMALL)),
        EIGHT_PLUS_THREE_LARGE_SET(new PredefinedFileSizeParameter(new FileSizeParameter(64 * 1024, 8 * 1024 * 1024, 64 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.EIGHT_PLUS_THREE, Size.LARGE)),

        /**
         * This entry uses 6 MiB objects (6291456) and 108 * 2^30 = 115964116992-byte segments.
         */
        TWELVE_PLUS_FOUR_SMALL_SET(new PredefinedFileSizeParameter(new FileSizeParameter(4 * 1024, 6 * 1024 * 1024, 108 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.TWELVE_PLUS_FOUR, Size.SMALL)),
        TWELVE_PLUS_FOUR_LARGE_SET(new PredefinedFileSizeParameter(new FileSizeParameter(64 * 1024, 6 * 1024 * 1024, 108 * 1024 * 1024 * Long.valueOf(1024)),
            PredefinedDataParity.TWELVE_PLUS_FOUR, Size.LARGE));

        private PredefinedFileSizeParameter value;

        PredefinedFileSize(PredefinedFileSizeParameter value) {
            this.value = value;
        }

        public PredefinedFileSizeParameter getValue() {
            return value;
        }

        /**
         * Enum constants are compared with ==. Each data/parity and SMALL/LARGE combination
         * appears exactly once, so the first match is the only one. A null PredefinedDataParity or
         * Size.CUSTOM returns null.
         */
        public static PredefinedFileSizeParameter getValueByKeys(PredefinedDataParity predefinedDataParity, Size size) {
            for (PredefinedFileSize item : PredefinedFileSize.values()) {
                if (predefinedDataParity == item.getValue().getPredefinedDataParity() && size == item.getValue().getSize()) {
                    return item.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Parameter set of blocksize, objectsize, segmentsize for a data parity
     * combination and size category.
     */
    public static class PredefinedFileSizeParameter {
        private FileSizeParameter fileSizeParameter;
        private PredefinedDataParity predefinedDataParity;
        private Size size;

        public PredefinedFileSizeParameter(FileSizeParameter fileSizeParameter, PredefinedDataParity predefinedDataParity, Size size) {
            this.fileSizeParameter = fileSizeParameter;
            this.predefinedDataParity = predefinedDataParity;
            this.size = size;
        }

        public FileSizeParameter getFileSizeParameter() {
            return fileSizeParameter;
        }

        public PredefinedDataParity getPredefinedDataParity() {
            return predefinedDataParity;
        }

        public Size getSize() {
            return size;
        }
    }

    /**
     * Parameter set of blocksize, objectsize, segmentsize.
     */
    public static class FileSizeParameter {
        /**
         * Displayed value if the actual combined set of values does not match the
         * originally selected combination.
         */
        public static final String CUSTOM_SIZE = "Custom size";

        /**
         * Kept as long because segment sizes reach 115964116992 bytes, beyond the int range.
         */
        private long blockSizeBytes;
        private long objectSizeBytes;
        private long segmentSizeBytes;

        public FileSizeParameter(long blockSizeBytes, long objectSizeBytes, long segmentSizeBytes) {
            this.blockSizeBytes = blockSizeBytes;
            this.objectSizeBytes = objectSizeBytes;
            this.segmentSizeBytes = segmentSizeBytes;
        }

        public long getBlockSizeBytes() {
            return blockSizeBytes;
        }

        public long getObjectSizeBytes() {
            return objectSizeBytes;
        }

        public long getSegmentSizeBytes() {
            return segmentSizeBytes;
        }
    }

    /**
     * Data parity layout class.
     */
    public static class DataParity {
        /**
         * Displayed value if the combination of data and parity values do not match
         * the originally selected combination
         */
        public static final String CUSTOM_VALUE = "custom value";

        private int dataBlocks;
        private int parityBlocks;

        public DataParity(int dataBlocks, int parityBlocks) {
            this.dataBlocks = dataBlocks;
            this.parityBlocks = parityBlocks;
        }

        /**
         * Leaves both counts at 0, which matches no PredefinedDataParity entry.
         */
        public DataParity() {
        }

        public int getDataBlocks() {
            return dataBlocks;
        }

        public int getParityBlocks() {
            return parityBlocks;
        }
    }

    /**
     * Private, so the outer class is never instantiated; its nested types are used directly.
     */
    private FileLayoutParameter() {
    }
}
