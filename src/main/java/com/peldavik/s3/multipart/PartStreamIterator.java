/*
 * Hands out the completed parts' contents one stream at a time, in the order of the parts list.
 * Each openStream opens the part at the current index from offset 0 for the size at the same index
 * of the sizes list, so both lists must run in parallel.
 */
package com.peldavik.s3.multipart;

import com.peldavik.client.ClientContext;
import com.peldavik.client.ClientInputStream;
import com.peldavik.s3.acl2.CompletedPart;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class PartStreamIterator implements ContentStreamSource {

  private final ClientContext client;
  private final List parts;
  private final List sizes;
  final MultipartUpload owner;
  private int index;

  public PartStreamIterator(MultipartUpload owner, ClientContext client,
                            List value, List sizes) {
    this.owner = owner;
    this.client = client;
    this.parts = value;
    this.sizes = sizes;
  }

  @Override
  public boolean hasNext() {
    return index < parts.size();
  }

  @Override
  public InputStream openStream() throws IOException {
    ClientInputStream stream = client.openInputStream(owner
            .partPath(((CompletedPart) parts.get(index)).getNumber()), 0,
            (Long) sizes.get(index));
    // The index advances only after the open succeeded, so a failed open leaves the same part
    // next.
    index++;
    return stream;
  }
}
