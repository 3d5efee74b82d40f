package com.peldavik.net;

import com.peldavik.proto.RPC;
import com.google.common.net.InetAddresses;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC.ErrorType;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/** An immutable class representing a subnet. */
public class Subnet {

    private final InetAddress address;
    private final int prefixLength;
    /**
     * One byte per address byte (4 for IPv4, 16 for IPv6), with the leading prefixLength bits set
     * and the rest zero.
     */
    private final byte[] mask;

    public Subnet(InterfaceAddress addr) {
        this(addr.getAddress(), addr.getNetworkPrefixLength());
    }

    public Subnet(InetAddress addr, int prefixLength) {
        this.address = addr;
        this.prefixLength = prefixLength;
        this.mask = new byte[addr.getAddress().length];
        buildMask(prefixLength);
    }

    /** Parses a subnet in the form '<ip_address>/<prefix_length>'. */
    public static Subnet parse(String subnet) throws ErrorResponseException {
        String[] split = subnet.trim().split("/");
        if (split.length != 2) {
            throw new ErrorResponseException(
                    RPC.ErrorType.INVALID_ARGUMENTS,
                    "invalid subnet: " + subnet + "; expected format: <ip address>/<prefix length>");
        }
        InetAddress addr = null;
        try {
            // Besides literal addresses, getByName can also resolve a host name here.
            addr = InetAddress.getByName(split[0]);
        } catch (UnknownHostException e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, e);
        }
        int prefix;
        try {
            prefix = Integer.parseInt(split[1]);
        } catch (NumberFormatException e) {
            throw new ErrorResponseException(
                    RPC.ErrorType.INVALID_ARGUMENTS,
                    "invalid prefix length for network " + addr + ": " + split[1]);
        }
        // The upper bound comes from the address size: 32 bits for IPv4, 128 for IPv6.
        if (prefix > addr.getAddress().length * 8) {
            throw new ErrorResponseException(
                    RPC.ErrorType.INVALID_ARGUMENTS,
                    "invalid prefix length for network " + addr + ": " + split[1]);
        }
        if (prefix < 0) {
            throw new ErrorResponseException(
                    RPC.ErrorType.INVALID_ARGUMENTS,
                    "invalid prefix length for network " + addr + ": " + split[1]);
        }
        return new Subnet(addr, prefix);
    }

    /** Returns whether this subnet contains the specified address. */
    public boolean contains(InetAddress other) {
        byte[] otherBytes = other.getAddress();
        byte[] myBytes = address.getAddress();
        // Addresses of different families never match, because their byte lengths differ.
        if (otherBytes.length != mask.length) {
            return false;
        }
        // Prefix bits are contiguous, so the loop stops at the first zero mask byte; a /12 mask ff
        // f0 00 00 checks two bytes, and a /0 mask checks none, matching any address of the same
        // family.
        for (int eindex = 0; eindex < mask.length && mask[eindex] != 0; eindex++) {
            if ((myBytes[eindex] & mask[eindex]) != (otherBytes[eindex] & mask[eindex])) {
                return false;
            }
        }
        return true;
    }

    /** Builds the subnet mask. */
    private void buildMask(int prefix) {
        // For prefix 20: nbytes is 2 and nbits is 4, so mask[2] becomes the low byte of 0xffff <<
        // 4, which is 0xf0, giving ff ff f0 00.
        int nbytes = prefix / 8;
        int nbits = prefix % 8;
        for (int eindex = 0; eindex < nbytes; eindex++) {
            mask[eindex] = (byte) 0xff;
        }
        // When the prefix is a multiple of 8, there is no partial byte, and nbytes may equal the
        // mask length.
        if (nbits != 0) {
            mask[nbytes] = (byte) (0xffff << (8 - nbits));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(InetAddresses.toAddrString(address));
        sb.append('/');
        sb.append(prefixLength);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + address.hashCode();
        result = prime * result + Arrays.hashCode(mask);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Subnet other = (Subnet) obj;
        if (!address.equals(other.address)) return false;
        if (!Arrays.equals(mask, other.mask)) return false;
        return true;
    }
}
