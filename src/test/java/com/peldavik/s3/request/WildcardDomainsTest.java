package com.peldavik.s3.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The bucket a virtual-host style request names in its host header. */
class WildcardDomainsTest {

    @Test
    void bucketIsTheHostBeforeTheDomainsDot() {
        WildcardDomains domains = new WildcardDomains("s3.example.com");

        // The port is dropped from the host before the bucket is taken.
        assertEquals("photos", domains.bucketFromHost("photos.s3.example.com:9000"));
        // The bare domain names no bucket, so the request is path-style.
        assertNull(domains.bucketFromHost("s3.example.com"));
        // a host that only ends in the domain's letters is no subdomain of it
        assertEquals("mys3.example.com", domains.bucketFromHost("mys3.example.com"));
    }
}
