package com.peldavik.copy;

import java.util.List;

/**
 * Data holder for one page of items returned by an S3 object listing request.
 *
 * <p>If there are no more present items, The {@link #nextToken} field will be {@code null}.
 */
public class ListingPage {
  public final List<S3ObjectEntry> objects;
  public final String nextToken;

  /**
   * The list is kept as given, not copied.
   */
  ListingPage(List<S3ObjectEntry> objects, String nextToken) {
    this.objects = objects;
    this.nextToken = nextToken;
  }
}
