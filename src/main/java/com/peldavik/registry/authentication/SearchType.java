package com.peldavik.registry.authentication;

/** Which LDAP search failed (for the error message). */
enum SearchType {
    USER_SEARCH,
    GROUP_SEARCH
}
