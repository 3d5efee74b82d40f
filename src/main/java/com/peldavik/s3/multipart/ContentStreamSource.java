package com.peldavik.s3.multipart;

import com.peldavik.client.ClientContext;
import com.peldavik.s3.acl2.RangeHeader;
import com.peldavik.s3.acl.S3Object;

import java.io.IOException;
import java.io.InputStream;

/**
 * Representation of one or more streams to be written into a multi-part Peldavik file.
 */
interface ContentStreamSource {

    /**
     * True while another stream remains to be written.
     */
    boolean hasNext();

    InputStream openStream() throws IOException;

    /**
     * Only a single whole-object or ranged stream is supported.
     */
    public static ContentStreamSource create(ClientContext client,
            S3Object object, RangeHeader range) {
        return new ObjectContentStream(range, client, object);
    }
}
