/*
 * Checks that resolveTargetAddresses drops the ports from an IPv4 "host:port" target and a
 * bracketed IPv6 "[host]:port" target and returns their addresses in input order.
 */
package com.peldavik.registry.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The configured registry targets a registry's own target resolver starts with. */
class RegistryTargetResolverTest {

    @Test
    void hostsAndLiteralAddressesWithPortsAreTakenAsTheirAddresses() throws Exception {
        // InetAddress.getByName parses literal addresses without a name lookup, so the expected
        // list needs no DNS.
        assertEquals(Arrays.asList(InetAddress.getByName("127.0.0.1"), InetAddress.getByName("::1")),
                RegistryTargetResolver.resolveTargetAddresses(new String[] {"127.0.0.1:7861", "[::1]:7861"},
                        "test"));
    }
}
