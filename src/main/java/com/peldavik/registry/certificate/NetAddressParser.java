/*
 * Adapts Subnet.parse to a Function so it can be used where a mapper is expected, rethrowing parse
 * errors as RuntimeException.
 */
package com.peldavik.registry.certificate;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.net.Subnet;

import java.util.function.Function;

class NetAddressParser implements Function<String, Subnet> {

    @Override
    public Subnet apply(String netSpec) {

        try {
            return Subnet.parse(netSpec);
        } catch (ErrorResponseException e) {
            throw new RuntimeException(e);
        }
    }
}
