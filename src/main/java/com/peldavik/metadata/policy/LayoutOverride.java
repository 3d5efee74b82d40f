package com.peldavik.metadata.policy;

import com.google.common.net.InetAddresses;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.policies.FileView;
import com.peldavik.common.policies.PolicyScope;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.POLICIESDATAMODEL.ClientScope.ClientType;
import com.peldavik.proto.RPC;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;

/**
 * The client a file's policies are resolved for: a file entry (set by the layout factory before
 * resolving) seen together with the client's address and type, which client-scoped rules match.
 * One instance serves one request.
 */
public class LayoutOverride implements FileView {

    /** No client: policies are resolved for the file alone. */
    public static final LayoutOverride NONE = null;

    private final InetAddress clientAddress;
    private final ClientType clientType;
    /**
     * Null until setEntry; every file getter below throws NullPointerException until it is set.
     */
    private FileView entry;

    private LayoutOverride(InetAddress clientAddress, ClientType clientType) {
        this.clientAddress = clientAddress;
        this.clientType = clientType;
    }

    /** The peer of the connection; its service type gives the client type where it names one. */
    public static LayoutOverride forClient(ClientIdentity identity) throws ErrorResponseException {
        InetAddress address = identity.getClientAddress().getAddress();
        // Other service types leave the type null.
        ClientType type = null;
        switch (identity.getServiceType()) {
            case CLIENT: type = ClientType.NATIVE; break;
            case S3: type = ClientType.S3; break;
            case NFS: type = ClientType.NFS; break;
            default: break;
        }
        return new LayoutOverride(address, type);
    }

    /** The client a gateway acts for, by the address in its delegated credentials (if any). */
    public static LayoutOverride fromCredentials(RPC.UserCredentials credentials) {
        // Checked first because InetAddresses.forString throws IllegalArgumentException on
        // anything but an IP literal; no host name is looked up.
        if (credentials == null || !credentials.hasIpAddress()
                || !InetAddresses.isInetAddress(credentials.getIpAddress())) {
            // NONE is null: callers get no instance here and must check before use.
            return NONE;
        }
        // The credentials give no client type, so getClientType returns null.
        return new LayoutOverride(InetAddresses.forString(credentials.getIpAddress()), null);
    }

    public void setEntry(FileView entry) {
        this.entry = entry;
    }

    @Override
    public InetAddress getClientAddress() {
        return clientAddress;
    }

    @Override
    public ClientType getClientType() {
        return clientType;
    }

    @Override
    public PolicyScope getVolume() {
        // Delegated to the entry, like every file getter below.
        return entry.getVolume();
    }

    @Override
    public ByteString getFileId() {
        return entry.getFileId();
    }

    @Override
    public Collection<ByteString> getBlockKeys() {
        return entry.getBlockKeys();
    }

    @Override
    public boolean isFullFile() {
        return entry.isFullFile();
    }

    @Override
    public long getSizeBytes() {
        return entry.getSizeBytes();
    }

    @Override
    public long getLastAccessAgeS() {
        return entry.getLastAccessAgeS();
    }

    @Override
    public long getLastModificationAgeS() {
        return entry.getLastModificationAgeS();
    }

    @Override
    public Collection<? extends Map.Entry<String, String>> getAttributes() {
        return entry.getAttributes();
    }

    @Override
    public Collection<? extends Map.Entry<String, String>> getPlacements(boolean recursive) {
        return entry.getPlacements(recursive);
    }
}
