package com.peldavik.metadata.access;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.Principals;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.GlobalTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps between ACL entries and POSIX access mode bits.
 *
 * <p>The owner@, group@ and everyone@ allow-entries of an ACL carry the
 * owner, group and other bits of the POSIX access mode.</p>
 *
 * <p>Can be used to make any access bits from a mode or as a temporary helper
 * class to recompute mode and ACL entries.</p>
 *
 * <p>Supports two modes, either 'assign' or 'or'. Assign synchronizes owner,
 * group, other with ACL entries.  'Or' is applied when you specify a default
 * mode where access 'just' needs to be extended.</p>
 */
public class AclModeMapper {
    // Mode definitions

    /** All permission bits of a file or directory mode. */
    final static int PERMISSION_BITS = 0x000001ff; // 0777

    /** All permission bits of owner. UGO represented by 9 bits. */
    final static int OWNER_BITS =  0x000001c0; // 0700

    /** All permission bits of group. UGO represented by 9 bits. */
    final static int GROUP_BITS =  0x00000038; // 0070

    /** All permission bits of other/everybody. UGO represented by 9 bits. */
    final static int OTHER_BITS =  0x00000007; // 0007

    /** Read and write bits. */
    final static int READ_WRITE_BITS =  0x00000006; // 0006

    /**
     * ACL bits that no mode bit covers. These bits are kept from the
     * existing entries when a mode is applied.
     */
    private final int inverseMask;

    /**
     * Read and write bits of one rwx triplet, 0003.
     */
    final static int WRITE_EXEC_BITS = 0x00000003;

    /** View of file or directory. */
    private boolean directory;

    /**
     * <tt>true</tt> while no named entries and no POSIX mask are present.
     */
    private boolean posixOnly = true;

    /**
     * Set once a group@ allow-entry is read, so no synthetic group@ entry is added when the ACL is
     * rebuilt.
     */
    private boolean hasGroupEntry = false;

    /**
     * Set once an owner@ allow-entry is read; gates the owner@ deny entry after a mode has been
     * assigned.
     */
    private boolean hasOwnerEntry = false;

    // Temporary variables used to build the ACL

    private int ownerPerms = 0;
    /**
     * Zero means no group@ entry was read, which makes setMode take the mode value as is instead
     * of merging.
     */
    private int groupPerms = 0;
    private int otherPerms = 0;
    /** Named user entries */
    private List<GlobalTypes.AccessControlList.AccessControlEntry.Builder>
            namedUserEntries = new ArrayList<>();
    /**
     * Group-class entries: group@ entries and named entries carrying flag 0x40, emitted in order
     * of arrival.
     */
    private List<GlobalTypes.AccessControlList.AccessControlEntry.Builder>
            groups = new ArrayList<>();

    /** Entries with an everyone@ prefixed principal and inherit-only entries */
    private List<GlobalTypes.AccessControlList.AccessControlEntry.Builder>
            prefixedEntries = new ArrayList<>();
    /**
     * Entries with flag 0x8 set, passed through unchanged at the end of the ACL.
     */
    private List<GlobalTypes.AccessControlList.AccessControlEntry.Builder>
            inheritOnlyEntries = new ArrayList<>();

    /** Collects namedUserPerms bits union. */
    private int namedUserPerms = 0x120080;
    /**
     * Union of all group-class permissions, seeded with the base bits every principal keeps.
     */
    private int groupClassPerms = 0x120080;

    /** Group mask used when the ACL is not POSIX only. */
    private int defaultMask = 0x1200bf;

    /** Mask to clear directory-only bits on files. */
    private int fileModeMask = 0;

    /** True until a mode has been assigned with setMode. */
    private boolean defaultsPending = true;

    /**
     * New allow and deny entries start with no flags; callers set 0x40 where needed.
     */
    private static final int ZERO_FLAGS = 0;
    private static final ByteString OTHER_PRINCIPAL = Principals.EVERYONE;

    /**
     * @param type directory or file view
     */
    AclModeMapper(FileType type) {
        // Files get a mask that clears bit 0x40, so that bit is treated as directory-only.
        directory = type == FileType.DIRECTORY;
        if (directory) {
            defaultMask |= 0x40;
        } else {
            fileModeMask |= 0xffffffbf;
        }

        // Bits no mode triplet can express; replaceMasked and orMasked keep these from existing
        // entries.
        inverseMask = ~AclAccessChecker.modeToAclBits(
                AclModeMapper.PERMISSION_BITS, directory);
    }

    /**
     * Applies the POSIX default mask of the given ACL, or the built-in
     * default if it has none.
     */
    void applyDefaultMask(GlobalTypes.AccessControlList internal) {
        // A stored default mask also turns off posixOnly, so group bits are then merged with that
        // mask.
        if (internal.hasPosixDefaultMask()) {
            defaultMask = internal.getPosixDefaultMask();
        } else {
            defaultMask = 0x1200bf;
            if (directory) {
                defaultMask |= 0x40;
            }
        }
        posixOnly = !internal.hasPosixDefaultMask();
    }

    /**
     * Adds an entry to the owner, group, other or named entries.
     * @return this mapper
     */
    AclModeMapper addEntry(
            GlobalTypes.AccessControlList.AccessControlEntry.Builder entry) {
        // Inherit-only entries (flag 0x8) skip the type check and are kept whatever their type.
        ByteString principal = entry.getPrincipalBytes();
        boolean inheritOnly =
                (entry.getFlags() & 0x8) != 0;
        if (!inheritOnly) {
            if (entry.getType() != GlobalTypes.AccessControlList.AceType
                    .ALLOW) {
                // Deny entries are dropped; buildAcl recomputes all deny entries from the allow
                // bits.
                return this;
            }
            if (Principals.OWNER.equals(principal)) {
                ownerPerms |= entry.getPermissions();
                // owner@ always keeps the base bits plus the owner-only bits 0xc0100 (0x1e0180 =
                // 0x120080 | 0xc0100).
                ownerPerms |= 0x1e0180;
                hasOwnerEntry = true;
            } else if (Principals.GROUP.equals(principal)) {
                // Entry is changed in place before it is stored, so the rebuilt ACL carries the
                // base bits.
                groups.add(withBaseBits(entry));
                groupPerms |= entry.getPermissions();
                groupPerms |= 0x120080;
                groupClassPerms |= entry.getPermissions();
                hasGroupEntry = true;
            } else if (Principals.EVERYONE.equals(principal)) {
                otherPerms |= entry.getPermissions();
                otherPerms |= 0x120080;
            } else if (principal.startsWith(OTHER_PRINCIPAL)) {
                prefixedEntries.add(entry);
            } else {
                // Any named principal means the mode can no longer express the ACL alone.
                posixOnly = false;
                withBaseBits(entry);
                // Flag 0x40 puts a named entry in the group class, otherwise it counts as a named
                // user.
                if (isInheritOnly(entry)) {
                    groupClassPerms |= entry.getPermissions();
                    groups.add(entry);
                } else {
                    namedUserPerms |= entry.getPermissions();
                    namedUserEntries.add(entry);
                }
            }
        } else {
            inheritOnlyEntries.add(entry);
        }
        return this;
    }

    /**
     * Adds all entries of the given ACL.
     */
    AclModeMapper addEntries(GlobalTypes.AccessControlList acl) {
        // An access mask on the ACL means named entries exist, so the mapping is not POSIX only.
        posixOnly &= !acl.hasPosixAccessMask();

        for (GlobalTypes.AccessControlList.AccessControlEntry entry : acl
                .getEntriesList()) {
            // Each entry is copied to a builder, so later changes never touch the source ACL.
            addEntry(entry.toBuilder());
        }
        return this;
    }

    private GlobalTypes.AccessControlList.AccessControlEntry.Builder
    withBaseBits(
            GlobalTypes.AccessControlList.AccessControlEntry.Builder entry) {
        // Clearing runs before the base bits are added so the base bits are never masked out.
        clearDirectoryOnlyBits(entry);

        // add the base bits to the permissions
        int permBits = entry.getPermissions();
        entry.setPermissions(permBits | 0x120080);
        return entry;
    }

    /**
     * Clear directory-only bits on ACL entries when applied to files.
     */
    private void clearDirectoryOnlyBits(
            GlobalTypes.AccessControlList.AccessControlEntry.Builder entry) {
        if (directory) {
            return;
        }
        // fileModeMask is 0 for directories, but this line is only reached for files.
        entry.setPermissions(entry.getPermissions() & fileModeMask);
    }

    /**
     * @return true if the entry carries the group flag (0x40)
     */
    private static boolean isInheritOnly(
            GlobalTypes.AccessControlList.AccessControlEntry.Builder entry) {
        return (entry.getFlags() & 0x40) != 0;
    }

    /**
     * @return AND(x, ~mode)
     */
    private int applyInverseMask(int x) {
        return x & inverseMask;
    }

    /**
     * @return OR(val, AND(mask, ~mode))
     */
    private int orMasked(int val, int mask) {
        // Example on a file: val 0x1200a9 keeps every bit of mask outside the rwx mapping added on
        // top.
        return val | applyInverseMask(mask);
    }

    /**
     * @return OR(AND(val, mask), AND(mask, ~mode))
     */
    private int replaceMasked(int val, int mask) {
        // Rwx bits come only from val; bits of mask that a mode can express are dropped.
        int ownerBitsWithoutMode = val & mask; // val AND mask
        int extenedBits = applyInverseMask(mask);
        return ownerBitsWithoutMode | extenedBits;
    }

    /**
     * Only extends permissions: existing bits outside the rwx mapping are kept and val is added.
     */
    private void orMode(int mode) {
        int ownerBits = (mode & OWNER_BITS) >> 6;
        int groupBits = (mode & GROUP_BITS) >> 3;
        int otherBits = mode & OTHER_BITS;

        int ownerVal = mapModeTriplet(ownerBits, directory, true);
        int groupVal = mapModeTriplet(groupBits, directory, false);
        int otherVal = mapModeTriplet(otherBits, directory, false);

        ownerPerms = orMasked(ownerVal, ownerPerms);

        if (posixOnly) {
            groupPerms = orMasked(groupVal, groupPerms);
        } else {
            // With named entries the group bits are merged with the default mask rather than the
            // old group bits.
            groupPerms = orMasked(groupVal, defaultMask);
        }
        otherPerms = orMasked(otherVal, otherPerms);
    }

    /**
     * Assigns the given mode to the owner, group and other permissions.
     */
    public void setMode(int mode) {
        // extract rwx bits for each role (owner, group, other)
        int ownerBits = ((mode & OWNER_BITS) >> 6);
        // Example: mode 0754 gives owner 7, group 5, other 4.
        int groupBits = ((mode & GROUP_BITS) >> 3);
        int otherBits = mode & OTHER_BITS;

        // Set access bits from mode bits.
        int ownerVal = mapModeTriplet(ownerBits, directory, true);
        int groupVal = mapModeTriplet(groupBits, directory, false);
        int otherVal = mapModeTriplet(otherBits, directory, false);

        // From here on owner and group deny entries are only added if matching entries were read.
        defaultsPending = false;

        // Zero means no owner@ entry was read, so nothing is merged.
        if (ownerPerms == 0) {
            ownerPerms = ownerVal;
        } else {
            ownerPerms = replaceMasked(ownerVal, ownerPerms);
        }

        if (groupPerms == 0) {
            groupPerms = groupVal;
        } else if (posixOnly) {
            groupPerms = replaceMasked(groupVal, groupPerms);
        } else {
            groupPerms = replaceMasked(groupVal, defaultMask);
        }

        if (otherPerms == 0) {
            otherPerms = otherVal;
        } else {
            otherPerms = replaceMasked(otherVal, otherPerms);
        }

        // Enforce that files don't have directory permissions.
        if (!directory) {
            // Runs after merging, since kept bits from existing entries may contain directory-only
            // bits.
            ownerPerms &= fileModeMask;
            groupPerms &= fileModeMask;
            otherPerms &= fileModeMask;
        }
    }

    /**
     * Converts the rwx bits (0-7) of one class (owner, group, other) to ACL
     * permission bits.
     *
     * @param modeBits 3-bit value
     * @return ACL permission bits
     */
    private static int mapModeTriplet(int modeBits,
                                      boolean isDirectory, boolean ownerBits) {
        // base bits for every class
        int result = 0x120080;
        // Base bits 0x120080 are granted to every class even for mode 0.
        result |= AclAccessChecker.modeToAclBits(modeBits, isDirectory);
        // extra bits for owner@
        if (ownerBits) {
            // owner@ alone gets these bits, matching the owner check in hasOnlyAllowedBits.
            result |= 0xc0100;
        }

        return result;
    }

    /**
     * @return all bits that other principals are allowed but owner@ is not.
     */
    private int computeOwnerMask() {
        // Denies are needed because later allow entries would otherwise grant owner@ bits the mode
        // withholds.
        int namedUserMask = namedUserPerms | otherPerms;
        if (posixOnly) {
            namedUserMask |= groupPerms;
        } else {
            namedUserMask |= groupClassPerms;
        }

        // [aggregateUserAllowed & ~allowByOwner] & [~FIXED_INVISIBLE]
        return namedUserMask & ~ownerPerms & ~0x120080;
    }

    /**
     * @param entry a named user
     * @return bits to deny
     */
    private int computeNamedMask(GlobalTypes.AccessControlList.AccessControlEntry
                                         .Builder entry) {
        // Named users are denied what group class and everyone@ get but they do not.
        int namedUserMask = groupClassPerms | otherPerms;
        if (posixOnly) {
            namedUserMask |= groupPerms;
        }
        // [aggregateUserAllowed & ~allowByOwner] & [~FIXED_INVISIBLE]
        return namedUserMask & ~entry.getPermissions()
                & ~0x120080;
    }

    /**
     * @return bits allowed for everyone@ but not for the given group entry,
     *         i.e. bits to deny
     */
    private int computeGroupMask(GlobalTypes.AccessControlList.AccessControlEntry.Builder entry) {
        // A group only needs a deny for bits that the everyone@ entry, emitted later, would grant.
        return otherPerms & ~entry.getPermissions() & ~0x120080;

    }

    private void addOwnerEntries(GlobalTypes.AccessControlList.Builder builder) {
        int ownerEntryDenies = computeOwnerMask();

        // deny bits that other principals are allowed but owner@ is not
        if ((hasOwnerEntry || defaultsPending) && ownerEntryDenies != 0) {
            // Deny must come before the owner@ allow; entries are evaluated in order.
            builder.addEntries(denyEntry(Principals.OWNER, ownerEntryDenies));
        }

        builder.addEntries(allowEntry(Principals.OWNER, ownerPerms));
    }

    private void addUserEntries(GlobalTypes.AccessControlList.Builder builder) {
        addOwnerEntries(builder);
        for (GlobalTypes.AccessControlList.AccessControlEntry.Builder
                nameUser : namedUserEntries) {
            int deny = computeNamedMask(nameUser);
            if (deny != 0) {
                builder.addEntries(denyEntry(nameUser.getPrincipalBytes(),
                        deny));
            }
            // Each deny precedes the allow of the same named user.
            builder.addEntries(nameUser);
        }
    }

    private void addGroupEntries(GlobalTypes.AccessControlList.Builder builder) {
        List<GlobalTypes.AccessControlList.AccessControlEntry.Builder>
                tmpDeny = new ArrayList<>();
        if (!hasGroupEntry) {
            GlobalTypes.AccessControlList.AccessControlEntry.Builder
                    groupEntry = allowEntry(Principals.GROUP, groupPerms);
            // Flag 0x40 marks a group-class entry, as tested by isInheritOnly.
            groupEntry.setFlags(0x40);
            builder.addEntries(groupEntry);

            int deny = computeGroupMask(groupEntry);
            // hasGroupEntry is always false inside this branch, so only defaultsPending decides.
            if ((hasGroupEntry || defaultsPending) && deny != 0) {
                GlobalTypes.AccessControlList.AccessControlEntry.Builder
                        groupDeny = denyEntry(Principals.GROUP, deny);
                groupDeny.setFlags(0x40);
                tmpDeny.add(groupDeny);
            }
        }

        for (GlobalTypes.AccessControlList.AccessControlEntry
                .Builder group : groups) {
            int deny = computeGroupMask(group);
            if (deny != 0) {
                GlobalTypes.AccessControlList.AccessControlEntry.Builder
                        groupDeny = denyEntry(group.getPrincipalBytes(),
                        deny);
                groupDeny.setFlags(0x40);
                tmpDeny.add(groupDeny);
            }

            builder.addEntries(group);
        }

        // deny entries after all group entries
        for (GlobalTypes.AccessControlList.AccessControlEntry.Builder group :
                tmpDeny) {
            // Deny entries follow all group allows, so a member of several groups gets every group
            // allow first.
            builder.addEntries(group);
        }
    }

    private GlobalTypes.AccessControlList.Builder buildAcl() {
        GlobalTypes.AccessControlList.Builder builder =
                GlobalTypes.AccessControlList.newBuilder();

        addUserEntries(builder);

        // transfer POSIX settings to ACLs
        if (posixOnly) {
            GlobalTypes.AccessControlList.AccessControlEntry.Builder
                    groupEntry = allowEntry(Principals.GROUP, groupPerms);
            groupEntry.setFlags(0x40);
            builder.addEntries(groupEntry);

            int deny = computeGroupMask(groupEntry);
            if (deny != 0) {
                GlobalTypes.AccessControlList.AccessControlEntry.Builder
                        groupDeny = denyEntry(Principals.GROUP, deny);
                groupDeny.setFlags(0x40);
                builder.addEntries(groupDeny);
            }
        } else {
            addGroupEntries(builder);
            // The group triplet becomes the access mask once named entries exist.
            builder.setPosixAccessMask(groupPerms);
        }

        GlobalTypes.AccessControlList.AccessControlEntry.Builder otherEntry =
                allowEntry(Principals.EVERYONE, otherPerms);
        otherEntry.setFlags(0x40);
        // everyone@ allow comes after all user and group entries so their denies take effect
        // first.
        builder.addEntries(otherEntry);

        // other entries remain untouched
        for (GlobalTypes.AccessControlList.AccessControlEntry.Builder entry :
                prefixedEntries) {
            builder.addEntries(entry);
        }
        for (GlobalTypes.AccessControlList.AccessControlEntry.Builder entry :
                inheritOnlyEntries) {
            builder.addEntries(entry);
        }

        return builder;
    }

    /**
     * Assigns the given mode and recomputes the user, group and other bits.
     *
     * @return ACL reflecting the desired mode
     */
    static GlobalTypes.AccessControlList.Builder buildFromMode(
            AclModeMapper mapper, int mode) {
        // Bits above 0777, such as setuid or file type, are dropped before mapping.
        mapper.setMode(mode & PERMISSION_BITS);
        return mapper.buildAcl();
    }

    /**
     * Combines the user, group, other bits with existing ACL entries.
     *
     * @return a new ACL
     */
    static GlobalTypes.AccessControlList.Builder buildWithDefault(
            AclModeMapper mapper, int mode) {
        // Unlike buildFromMode, this never removes bits that the entries already grant.
        mapper.orMode(mode & PERMISSION_BITS);
        return mapper.buildAcl();
    }

    private static GlobalTypes.AccessControlList.AccessControlEntry.Builder
    allowEntry(ByteString principal, int permissions) {
        return GlobalTypes.AccessControlList.AccessControlEntry
                .newBuilder()
                .setPrincipalBytes(principal)
                .setPermissions(permissions)
                .setFlags(ZERO_FLAGS)
                .setType(GlobalTypes.AccessControlList.AceType.ALLOW);
    }

    private static GlobalTypes.AccessControlList.AccessControlEntry.Builder
    denyEntry(ByteString principal, int permissions) {
        return GlobalTypes.AccessControlList.AccessControlEntry
                .newBuilder()
                .setPrincipalBytes(principal)
                .setPermissions(permissions)
                .setFlags(ZERO_FLAGS)
                .setType(GlobalTypes.AccessControlList.AceType.DENY);
    }

    /**
     * @return true if the principal is owner@, group@ or everyone@
     */
    private static boolean isWellKnownPrincipal(ByteString principal) {
        return Principals.OWNER.equals(principal)
                || Principals.GROUP.equals(principal)
                || Principals.EVERYONE.equals(principal);
    }

    private static boolean isPlainEntry(
            GlobalTypes.AccessControlList.AccessControlEntry entry) {
        // Flag 0x40 is the only flag allowed on an entry a mode can represent.
        return (entry.getFlags() & ~0x40) == 0;
    }

    private static boolean matchesMask(
            GlobalTypes.AccessControlList.AccessControlEntry entry, int mask) {
        int bits = entry.getPermissions() & mask;
        // A bit group is valid only when all its bits or none are set.
        return bits == mask || bits == 0;
    }

    /**
     * Each bit group must be either fully set or fully unset, and no bits
     * outside these groups may be set.
     * @param owner is a owner@ entry
     */
    private static boolean hasOnlyAllowedBits(GlobalTypes.AccessControlList
                                                      .AccessControlEntry
                                                      entry, boolean owner,
                                              boolean isDirectory) {
        int permCheckResponsibility = entry.getPermissions();
        if (!matchesMask(entry, 0x120080)) {
            return false;
        }

        permCheckResponsibility &= ~0x120080;
        if (!matchesMask(entry, 0x9)) {
            return false;
        }

        permCheckResponsibility &= ~0x120089;
        // Directories add 0x40 to the group that must be all set or all unset.
        int deletableBits = 0x16;
        if (isDirectory) {
            deletableBits |= 0x40;
        }
        if (!matchesMask(entry, deletableBits)) {
            return false;
        }

        permCheckResponsibility &= ~deletableBits;
        if (!matchesMask(entry, 0x20)) {
            return false;
        }

        permCheckResponsibility &= ~0x1200a0;
        if (owner) {
            if (!matchesMask(entry, 0xc0100)) {
                return false;
            }
            permCheckResponsibility &= ~0xc0100;
        }
        // Any bit left over lies outside all checked groups and cannot come from a mode.
        return permCheckResponsibility == 0;
    }

    private static boolean isValidEntry(GlobalTypes.AccessControlList
                                                .AccessControlEntry entry,
                                        boolean isDirectory) {
        if (!isWellKnownPrincipal(entry.getPrincipalBytes())) {
            return false;
        }
        if (!isPlainEntry(entry)) {
            return false;
        }
        if (entry.getType() != GlobalTypes.AccessControlList.AceType.ALLOW) {
            // Deny entries of well-known principals are accepted without a bit check.
            return true;
        }
        if (!hasOnlyAllowedBits(entry,
                Principals.OWNER.equals(entry.getPrincipalBytes()),
                isDirectory)) {
            return false;
        }
        return true;
    }

    /**
     * POSIX mode only supports base entries (user, group, other).
     *
     * Rejects an ACL with a POSIX access mask, entries of other principals,
     * entries with flags other than 0x40 and allow entries whose bit groups
     * are only partly set.
     *
     * @return true if the ACL is null or can be represented by a POSIX mode
     */
    public static boolean isValidAcl(GlobalTypes.AccessControlList acl,
                                     FileType type) {
        if (acl == null) {
            return true;
        }

        // An access mask means named entries existed, which a mode cannot represent.
        if (acl.hasPosixAccessMask()) {
            return false;
        }
        for (GlobalTypes.AccessControlList.AccessControlEntry entry : acl
                .getEntriesList()) {
            if (!isValidEntry(entry, type == FileType.DIRECTORY)) {
                return false;
            }
        }
        return true;
    }
}
