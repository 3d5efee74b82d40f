package com.peldavik.s3.request;

import java.util.Comparator;

/**
 * Orders wildcard domains longest first, so a host is matched against its most specific domain
 * before a shorter suffix of it; domains of equal length are ordered alphabetically.
 */
class DomainSuffixComparator implements Comparator<String> {
    final WildcardDomains owner;

    DomainSuffixComparator(WildcardDomains owner) {
        this.owner = owner;
    }

    @Override
    public int compare(String left, String right) {
        if (left.length() != right.length()) {
            // Longer first: compare("a.example.com", "example.com") gives 11 - 13 = -2, so the
            // longer domain comes first.
            return right.length() - left.length();
        }
        return left.compareTo(right);
    }
}
