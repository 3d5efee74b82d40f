package com.peldavik.registry.dns;

/**
 * Kind of hostname match a DNS record entry uses.
 */
enum MatchType {
    WILDCARD, // a wildcard prefix, e.g. "*.example.com"
    EXACT // an exact matching hostname, e.g. "foo.example.com"
}
