/*
 * Supplies a single stream over an object's bytes, or over one byte range of it, and reports
 * itself exhausted once that stream is opened, so a second openStream call throws
 * NoSuchElementException.
 */
package com.peldavik.s3.multipart;

import com.peldavik.client.ClientContext;
import com.peldavik.s3.acl2.RangeHeader;
import com.peldavik.s3.acl.S3Object;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

class ObjectContentStream implements ContentStreamSource {

    final RangeHeader range;
    final ClientContext client;
    final S3Object node;

    /**
     * Set by the first openStream and read by hasNext, so this source yields at most one stream.
     */
    boolean consumed;

    ObjectContentStream(RangeHeader range, ClientContext client, S3Object object) {
        this.range = range;
        this.client = client;
        this.node = object;
    }

    @Override
    public InputStream openStream() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        consumed = true;
        // Without a range the read starts at offset zero and covers getSize bytes of the object.
        if (range == null) {
            /* Consume whole object. */
            return client.openInputStream(node.getDisplayName(), 0, node.getSize());
        } else {
            long length = range.getLength();
            return client.openInputStream(node.getDisplayName(), range.getOffset(), length);
        }
    }

    @Override
    public boolean hasNext() {
        return !consumed;
    }
}
