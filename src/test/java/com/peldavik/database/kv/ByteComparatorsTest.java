/*
 * Compares the default byte order with the unsigned one that an index gets only when listed in the
 * comparator list, and checks where prefix ranges end under each order, including a prefix of one
 * 0xff byte that has no following prefix at all.
 */
package com.peldavik.database.kv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.DBDATAMODEL;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ByteComparatorsTest {

    @Test
    void indexesWithoutComparatorCompareSignedAndUnsignedOnesByRawBytes() {
        byte[] high = { (byte) 0x80 };
        byte[] low = { 0x01 };
        // DEFAULT compares bytes as signed: 0x80 is -128, which sorts before 1.
        assertTrue(ByteComparators.DEFAULT.compare(high, low) < 0);

        Map<Integer, BlockFormat> formats = ByteComparators.formatsFor(Arrays.asList(
                DBDATAMODEL.IndexComparator.newBuilder().setIndexId(5)
                        .setType(DBDATAMODEL.IndexComparator.Type.UNSIGNED).build()));
        BlockFormat unsigned = formats.get(5);
        // As unsigned, 0x80 is 128 and sorts after 1; a key that is a prefix of a longer one sorts
        // first.
        assertTrue(unsigned.compare(high, low) > 0);
        assertTrue(unsigned.compare(low, new byte[] { 0x01, 0x00 }) < 0);
        // Index 4 is not listed, so it gets no format of its own.
        assertNull(formats.get(4));
    }

    @Test
    void prefixRangeEndsAtTheNextPrefixInTheIndexOrder() {
        // The end of the range for {1, 2} is the prefix with its last byte raised by one, {1, 3}.
        assertArrayEquals(new byte[] { 1, 3 }, ByteComparators.DEFAULT.prefixRange(new byte[] { 1, 2 })[1]);
        // 0x7f is the largest signed byte: the range ends after the byte before it.
        assertArrayEquals(new byte[] { 2 }, ByteComparators.DEFAULT.prefixRange(new byte[] { 1, 0x7f })[1]);
        // Under unsigned order 0x7f can still be raised, to 0x80, so the range stays within the
        // first byte.
        assertArrayEquals(new byte[] { 1, (byte) 0x80 },
                ByteComparators.LEXICOGRAPHIC.prefixRange(new byte[] { 1, 0x7f })[1]);
        byte[] all = { (byte) 0xff };
        // A prefix of a single 0xff cannot be raised: the range starts at the very array passed in
        // and has no end key.
        assertSame(all, ByteComparators.LEXICOGRAPHIC.prefixRange(all)[0]);
        assertNull(ByteComparators.LEXICOGRAPHIC.prefixRange(all)[1]);
    }
}
