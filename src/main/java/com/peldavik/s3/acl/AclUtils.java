/*
 * Builds and evaluates protobuf access control lists for buckets (folders) and objects (files).
 * permissionBits maps each permission to a bit mask, and permissionMask folds the ACL entries that
 * match one principal into an allowed mask. The anonymousAllows, authenticatedAllows, idAllows and
 * canAccess checks compare that allowed mask against the full mask of a permission. grantMap and
 * permissionsFor go the other way, turning entries back into grantee sets keyed by Permission,
 * while grantsFromBits and the permissionFrom*Bits methods read permissions from three two-bit
 * pairs of a control word. Shared state is limited to constant masks and immutable template
 * entries and ACLs.
 */
package com.peldavik.s3.acl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.Principals;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.GlobalTypes.AccessControlList.AccessControlEntry;
import com.peldavik.proto.GlobalTypes.AccessControlList.AceType;
import com.peldavik.s3.acl2.Permission;
import com.peldavik.s3.auth.CannedGroups;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.util.ByteStrings;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

public class AclUtils {
    
    /**
     * Returns a new AclBuilder for the given resource type on every call.
     */
    public static AclBuilder forResource(ResourceType type) {
        return new AclBuilder(type);
    }    
    
    /**
     * Both principals are the Principals.ID prefix followed by a suffix, so they also pass
     * startsWith(Principals.ID) in permissionMask and are matched there without the flag check.
     */
    static final ByteString anonymousPrincipal = Principals.ID.concat(Principals.ANONYMOUS);
    static final ByteString authenticatedPrincipal = Principals.ID.concat(Principals.AUTHENTICATED);

    /**
     * Each mask is tested as a whole, so a check passes only when every one of its bits is
     * allowed. readBits contains all bits of readAcpBits, writeBits contains all of writeAcpBits,
     * and fullControlBits contains all of readBits and writeBits.
     */
    static final int readAcpBits          = 0x20088;
    static final int readBits             = 0x20089;
    static final int writeAcpBits         = 0x40110;
    static final int writeBits            = 0x50116;
    static final int fullControlBits      = 0x7019F;
    
    /**
     * File masks per Permission, stored as boxed Integers that permissionBits casts and unboxes.
     */
    private static final EnumMap fileMasks =  Maps.newEnumMap(ImmutableMap.of(
            Permission.FULL_CONTROL, fullControlBits, 
            Permission.WRITE, writeBits, 
            Permission.READ, readBits, 
            Permission.WRITE_ACP, writeAcpBits, 
            Permission.READ_ACP, readAcpBits));
    /**
     * Folder counterparts; the FULL_CONTROL value here equals folderFullControlBits, which is used
     * in the owner entry, the default bucket entries and removeFullControlEntry.
     */
    private static final EnumMap folderMasks =  Maps.newEnumMap(ImmutableMap.of(
            Permission.FULL_CONTROL, 0x701FF, 
            Permission.WRITE, 0x50176, 
            Permission.READ, 0x200A9, 
            Permission.WRITE_ACP, 0x40130, 
            Permission.READ_ACP, 0x200A8));

    private static final int folderFullControlBits = 0x701FF;

    /**
     * ORed with 0x40 for the everyone, id and anonymous entries of defaultBucketAcl; the second
     * owner entry there uses it alone.
     */
    private static final int defaultFlags = 3;
    
    /**
     * Any type other than FOLDER, including null, selects the file masks. Example: READ gives
     * 0x200A9 for a folder and 0x20089 otherwise. A permission missing from the map would make the
     * Integer unboxing throw NullPointerException.
     */
    public static int permissionBits(ResourceType type, Permission perm) {
        if (type == ResourceType.FOLDER) {
            return (Integer) folderMasks.get(perm);
        } else {
            return (Integer) fileMasks.get(perm);
        }
    }
    

    private static final int extraMaskA = 0x120080;
    private static final int extraMaskB = 0xC0100;
    
    /**
     * Template entry without a principal. Protobuf messages are immutable, so each use copies it
     * through toBuilder and sets its own principal.
     */
    private static final AccessControlEntry fileAllowEntry = AccessControlEntry.newBuilder().
            setType(AceType.ALLOW).
            setPermissions(fullControlBits).
            build();
    
    /**
     * ACL granting full control to the owner principal.
     */
    static final AccessControlList allUsersFileAcl = AccessControlList.newBuilder().
            addEntries(fileAllowEntry.toBuilder().setPrincipalBytes(Principals.OWNER)).
            build();
    
    /**
     * Folder counterpart of fileAllowEntry, shared by allUsersFolderAcl and by the owner, everyone
     * and id entries of defaultBucketAcl.
     */
    private static final AccessControlEntry folderAllowEntry = AccessControlEntry.newBuilder().
            setType(AceType.ALLOW).
            setPermissions(folderFullControlBits).
            build();
    
    /**
     * A single owner entry with folder full control and no flags; defaultBucketAcl starts from a
     * copy of it.
     */
    static final AccessControlList allUsersFolderAcl = AccessControlList.newBuilder().
            addEntries(folderAllowEntry.toBuilder().setPrincipalBytes(Principals.OWNER)).
            build();
    
    
    /**
     * Principal of an unqualified grantee in canAccess: the Principals.ID prefix followed by the
     * UTF-8 id.
     */
    private static ByteString idPrincipal(String id) {
        return Principals.ID.concat(ByteString.copyFromUtf8(id));
    }
    
    
    /**
     * Gives id@userQualifier, or the bare id when userQualifier is null. canAccess passes the
     * grantee qualifier as id and the grantee value as userQualifier, so value u1 with qualifier
     * g1 gives g1@u1.
     */
    private static ByteString principalBytes(String userQualifier, String id) {
        if (userQualifier == null) {
            return ByteString.copyFromUtf8(id);
        } else {
            return ByteString.copyFromUtf8(id + "@" + userQualifier);
        }        
    }

    /*
     * ACL set on new buckets: the owner gets full control, which is also
     * inherited; further entries (flag 0x40 marks an explicit entry) are
     * added for everyone, for anyone with an id and for anonymous users.
     */
    public final static AccessControlList defaultBucketAcl = 
            allUsersFolderAcl.toBuilder().
            
            // inherit owner permissions
            addEntries(folderAllowEntry.toBuilder().
                    setPrincipalBytes(Principals.OWNER).
                    setFlags(defaultFlags)).
            
            // share access with everyone
            addEntries(folderAllowEntry.toBuilder().
                    setPrincipalBytes(Principals.EVERYONE).
                    setFlags(defaultFlags | 0x40)).
            
            // access for anyone with an id
            addEntries(folderAllowEntry.toBuilder().
                    setPrincipalBytes(Principals.ID).
                    setFlags(defaultFlags | 0x40)).            
            
            // also an entry for anonymous users
            addEntries(AccessControlEntry.newBuilder().
                    setType(AceType.ALLOW).
                    setFlags(defaultFlags | 0x40).
                    setPrincipalBytes(anonymousPrincipal).
                    setPermissions(folderFullControlBits)).
            
            build();

    /**
     * Passes only if the anonymous allowed mask holds every bit of the permission mask. Example:
     * READ on a file needs 0x20089, so an allowed mask of 0x20088 fails, because 0x20088 & 0x20089
     * is 0x20088.
     */
    public static boolean anonymousAllows(Permission permission, AccessControlList acl, ResourceType type) {
        final int permissionBit = permissionBits(type, permission);
        final int allowedBits = permissionMask(acl, anonymousPrincipal, true);
        return permissionBit == (allowedBits & permissionBit);
    }
    
    /**
     * The same full-mask test for the authenticated principal. That principal starts with
     * Principals.ID, so permissionMask skips the flag check and the true argument has no effect.
     */
    public static boolean authenticatedAllows(Permission permission, AccessControlList acl, ResourceType type) {
        final int permissionBit = permissionBits(type, permission);
        final int allowedBits = permissionMask(acl, authenticatedPrincipal, true);
        return permissionBit == (allowedBits & permissionBit);
    }
    
    /**
     * The bare Principals.ID principal matches only entries whose principal equals the prefix
     * itself, such as the id entry of defaultBucketAcl.
     */
    public static boolean idAllows(Permission permission, AccessControlList acl, ResourceType type) {
        int allowedBits = permissionMask(acl, Principals.ID, true);
        int permissionBit = permissionBits(type, permission);
        return permissionBit == (allowedBits & permissionBit);
    }

    /**
     * Checks whether the grantee holds the full permission mask of perm in the acl.
     * 
     * @param id
     * @param grantee
     * @param perm
     * @param acl
     * @param type
     * @return true if access test passes; right now we test the full mask.
     */
    public static boolean canAccess(String id, Grantee grantee, Permission perm, 
            AccessControlList acl, ResourceType type) {
        // An unqualified ANONYMOUS grantee is answered by the anonymous principal alone, without
        // the authenticated fallback of matchesGrant.
        if (!grantee.hasQualifier() && grantee.getValue().equals("ANONYMOUS")) {
            return anonymousAllows(perm, acl, type);
        }
        
        // With value u1 and qualifier g1, the principals tried are g1 and then g1@u1. The second
        // is built only when the first fails, because || short-circuits.
        if ((id != null) && grantee.hasQualifier() &&
                id.equals(grantee.getValue())) {
            // this is the currently logged in user: check the principal
            // without and with the value attached.
            
            return matchesGrant(grantee, perm, acl, type, 
                    principalBytes(null, grantee.getQualifier())) 
                    ||
                   matchesGrant(grantee, perm, acl, type, 
                    principalBytes(grantee.getValue(), grantee.getQualifier())) 
                    ;
        }
        
        // Any other grantee: a qualified one is looked up as qualifier@value, and an unqualified
        // one as the ID prefix plus its value.
        return matchesGrant(grantee, perm, acl, type, 
                grantee.hasQualifier() ? 
                    principalBytes(grantee.getValue(), grantee.getQualifier()) : 
                    idPrincipal(grantee.getValue()));
    }

    /**
     * Helper method that checks for the permission of the given principal and
     * of authenticated users.
     * @param grantee
     * @param perm
     * @param acl
     * @param type
     * @param principal
     */
    private static boolean matchesGrant(Grantee grantee, Permission perm, 
            AccessControlList acl, ResourceType type, ByteString principal) {
        // Unqualified and GROUP grantees match only entries carrying the 0x40 flag, and other
        // qualified grantees only entries without it. permissionMask ignores this for the
        // everyone, owner and ID-prefixed principals.
        final boolean requirePrescribedQualifier = !grantee.hasQualifier() || 
                (grantee.getType() == GranteeType.GROUP);

        
        final int permissionBit = permissionBits(type, perm);
        
        final int allowed = permissionMask(acl, 
                    principal, requirePrescribedQualifier);
        
        // also check authenticated Users
        final int allowedAll = permissionMask(acl, 
                    authenticatedPrincipal, requirePrescribedQualifier);
        
        // Either mask alone must cover the whole permission mask; bits are not combined across the
        // two principals. So an allowed mask of 0x20088 plus an authenticated mask of 0x1 still
        // fails READ on a file.
        return permissionBit == (allowed & permissionBit) ||
               permissionBit == (allowedAll & permissionBit);
    }
    

    /**
     * A null ACL counts as empty, so callers need no separate null check.
     */
    public static boolean isEmptyAcl(AccessControlList acl) {
        return acl == null || acl.getEntriesList().isEmpty();
    }

    /**
     * @param defaultUserQualifier used when none is given.
     * @param defaultGroupQualifier
     */
    public static EnumMap grantMap(AccessControlList acl, String defaultUserQualifier, String defaultGroupQualifier) {
        // Keys exist only for permissions granted to at least one grantee; each value is a HashSet
        // of Grantee.
        final EnumMap allowedSets = Maps.newEnumMap(Permission.class);

        for (AccessControlEntry entry : acl.getEntriesList()) {
            // deny entries are ignored.
            if (entry.getType() == AceType.DENY) {
                continue;
            }
            
            String id;
            // Entries whose principal has no id part use defaultUserQualifier as the grantee id.
            ByteString idBytes = Principals.idOf(entry.getPrincipalBytes());
            if (ByteStrings.isNullOrEmpty(idBytes)) {
                id = defaultUserQualifier;
            } else {
                id = idBytes.toStringUtf8();
            } 
            
            Grantee grantee; 

            // Flagged entries become ID grantees for ID-prefixed principals, GROUP grantees with
            // defaultGroupQualifier for everyone, and otherwise GROUP grantees named by the
            // principal's qualifier. Flagged entries without a qualifier are dropped.
            if ((entry.getFlags() & 0x40) != 0) {
                if (entry.getPrincipalBytes().startsWith(Principals.ID)) {
                    grantee = new Grantee(GranteeType.ID, id);
                } else if (entry.getPrincipalBytes().startsWith(Principals.EVERYONE)) {
                    grantee = new Grantee(GranteeType.GROUP, id, defaultGroupQualifier);
                } else {
                    ByteString qualifierBytes = Principals.qualifierOf(entry.getPrincipalBytes());
                    if (ByteStrings.isNullOrEmpty(qualifierBytes)) {
                        continue;
                    } 
                    grantee = new Grantee(GranteeType.GROUP, id, 
                            qualifierBytes.toStringUtf8());
                }
            } else {
                /*
                 * Implicit owner entries are skipped.
                 */
                if (entry.getPrincipalBytes().startsWith(Principals.OWNER)) {
                    continue;
                } else {
                    // Unflagged entries other than the owner become USER grantees and need a
                    // qualifier; without one they are skipped.
                    ByteString qualifierBytes = Principals.qualifierOf(entry.getPrincipalBytes());
                     if (ByteStrings.isNullOrEmpty(qualifierBytes)) {
                        continue;
                    } 
                    grantee = new Grantee(GranteeType.USER, id, 
                            qualifierBytes.toStringUtf8());
                }
            }
            // USER grantees read unflagged entries and all other grantees read flagged ones,
            // except for local principals. The mask is recomputed over the whole ACL for each
            // entry, so deny entries for the same principal still count, and repeated entries for
            // one principal add the grantee to the same sets again.
            Collection<Permission> perms = permissionsFor(acl, 
                    entry.getPrincipalBytes(), grantee.getType() != GranteeType.USER);
            
            for (Permission perm : perms) {
                if (allowedSets.get(perm) == null) {
                    allowedSets.put(perm, Sets.newHashSet());
                }
                /*
                 * the anonymous and authenticated principals are mapped to
                 * the canned groups.
                 */
                if (entry.getPrincipalBytes().equals(anonymousPrincipal)) {
                    ((Set) allowedSets.get(perm)).add(CannedGroups.ALL_USERS_GRANTEE);
                } else if (entry.getPrincipalBytes().equals(authenticatedPrincipal)) {
                    ((Set) allowedSets.get(perm)).add(CannedGroups.AUTHENTICATED_USERS_GRANTEE);
                } else {
                    ((Set) allowedSets.get(perm)).add(grantee);
                }
            }
        }
        return allowedSets;
    }
    
    /**
     * Reads the pair of bits 2 and 4: 2 alone gives WRITE, 4 alone gives READ, both give
     * FULL_CONTROL, and neither gives null. Other bits are ignored, so 0x106 also gives
     * FULL_CONTROL.
     */
    public static Permission permissionFromLowBits(int controlBits) {
        if ((controlBits & 2) == 2) {
            if ((controlBits & 4) == 4) {
                return Permission.FULL_CONTROL;
            } else {
                return Permission.WRITE;
            }
        } else if ((controlBits & 4) == 4) {
            return Permission.READ;
        } else {
            // TODO this covers invalid bits too.
            return null;
        }
    }
    
    /**
     * The same decoding on bits 128 and 256: 0x80 gives WRITE, 0x100 gives READ, and 0x180 gives
     * FULL_CONTROL.
     */
    public static Permission permissionFromHighBits(int controlBits) {
        if ((controlBits & 128) == 128) {
            if ((controlBits & 256) == 256) {
                return Permission.FULL_CONTROL;
            } else {
                return Permission.WRITE;
            }
        } else if ((controlBits & 256) == 256) {
            return Permission.READ;
        } else {
            return null;
        }
    }
    
    /**
     * The same decoding on bits 16 and 32, which grantsFromBits also uses for the GROUP grantee.
     */
    public static Permission permissionFromMidBits(int controlBits) {
        if ((controlBits & 16) == 16) {
            if ((controlBits & 32) == 32) {
                return Permission.FULL_CONTROL;
            } else {
                return Permission.WRITE;
            }
        } else if ((controlBits & 32) == 32) {
            return Permission.READ;
        } else {
            // TODO this covers invalid bits too.
            return null;
        }
    }
    
    /**
     * TODO must detect authenticated users / group name collisions and prevent saving those.
     * @param aclBits
     * @param userQualifier
     * @param groupQualifier
     * @param id
     */
    public static EnumMap grantsFromBits(int aclBits, String userQualifier, String groupQualifier, String id) {

        // Each of the three bit pairs adds at most one grantee, all with the same id. Bits 128/256
        // add a USER with userQualifier, 16/32 a GROUP with groupQualifier, and 2/4 an ID grantee.
        // Example: 0x1A4 sets 256, 128, 32 and 4, giving FULL_CONTROL {USER} and READ {GROUP, ID}.
        EnumMap grantSets = Maps.newEnumMap(Permission.class);

                // must be the owner
        if ((aclBits & 128) == 128) {
            if ((aclBits & 256) == 256) {
                setFor(Permission.FULL_CONTROL, grantSets).add(new Grantee(GranteeType.USER, id, userQualifier));
            } else {
                setFor(Permission.WRITE, grantSets).add(new Grantee(GranteeType.USER, id, userQualifier));
            }
        } 
        /*
         * Only difference between user and group when groupQualifier
         * and userQualifier are distinct.
         */
        else if ((aclBits & 256) == 256) {
            setFor(Permission.READ, grantSets).add(new Grantee(GranteeType.USER, id, userQualifier));                    
        }
        if ((aclBits & 16) == 16) {
            if ((aclBits & 32) == 32) {
                setFor(Permission.FULL_CONTROL, grantSets).add(new Grantee(GranteeType.GROUP, id, groupQualifier));
            } else {
                setFor(Permission.WRITE, grantSets).add(new Grantee(GranteeType.GROUP, id, groupQualifier));
            }
        } 
        /*
         * Only difference between user and group when groupQualifier
         * and userQualifier are distinct.
         */
        else if ((aclBits & 32) == 32) {
            setFor(Permission.READ, grantSets).add(new Grantee(GranteeType.GROUP, id, groupQualifier));                    
        }
        if ((aclBits & 2) == 2) {
            if ((aclBits & 4) == 4) {
                setFor(Permission.FULL_CONTROL, grantSets).add(new Grantee(GranteeType.ID, id));
            } else {
                setFor(Permission.WRITE, grantSets).add(new Grantee(GranteeType.ID, id));
            }
        } else if ((aclBits & 4) == 4) {
            setFor(Permission.READ, grantSets).add(new Grantee(GranteeType.ID, id));
        }               
        
        return grantSets;
    }
    
    /**
     * Returns the live set stored for perm, creating and storing an empty HashSet on first use, so
     * the caller's additions land in the map.
     */
    private static Set setFor(Permission perm, final EnumMap allowedSets) {
        Set spareSet = (Set) allowedSets.get(perm);
        if (spareSet == null) {
            spareSet =  new HashSet();
            allowedSets.put(perm, spareSet);
        }        
        return spareSet;
    }

    
	/**
	 * Returns FULL_CONTROL alone when the mask has every fullControlBits bit. Otherwise it returns
	 * at most one of READ or READ_ACP and at most one of WRITE or WRITE_ACP, preferring the wider
	 * one. Example: 0x20088 gives [READ_ACP], 0x70199 gives [READ, WRITE_ACP], and a mask matching
	 * none of these gives an empty list.
	 */
	public static Collection permissionsFor(AccessControlList acl, ByteString principalBytes, boolean requireCorrectGroup) {
        final Collection allowedPermissions = Lists.newArrayList();

        final int mask = permissionMask(acl, principalBytes, requireCorrectGroup);

        // opt: full control mask
        if ((mask & fullControlBits) == fullControlBits) {
            allowedPermissions.add(Permission.FULL_CONTROL);
            return allowedPermissions;
        }

        if ((mask & readBits) == readBits) {
            allowedPermissions.add(Permission.READ);
        } else if ((mask & readAcpBits) == readAcpBits) {
            allowedPermissions.add(Permission.READ_ACP);
        } 

        if ((mask & writeBits) == writeBits) {
            allowedPermissions.add(Permission.WRITE);
        } else if ((mask & writeAcpBits) == writeAcpBits) {
            allowedPermissions.add(Permission.WRITE_ACP);
        } 

        return allowedPermissions;
    }

    /**
     * TODO return the full bits in case of posixAccessBits?!
     *
     * @param acl
     * @param principalBytes
     * @param requireMatch check for user + group
     */
    public static int permissionMask(AccessControlList acl, ByteString principalBytes, boolean requireMatch) {
        // Entries are folded in list order. A DENY clears bits only from ALLOW entries that follow
        // it, and the deny bits are not removed from the result afterwards.
        int denyMask = 0;
        int allowMask = 0;
        
        final boolean isEveryone = principalBytes.equals(Principals.EVERYONE);
        // Everyone, owner and ID-prefixed principals, which include the anonymous and
        // authenticated ones, match on equal principal bytes alone. For any other principal, the
        // entry's 0x40 flag must be set exactly when requireMatch is true.
        final boolean isLocal = isEveryone || principalBytes.equals(Principals.OWNER) ||
                                principalBytes.startsWith(Principals.ID);

        /** 
         * TODO: missing concepts:
         * - AceFlags: Inheritance; can be set when inserting, but not checked here.
         */
        for (AccessControlEntry ace : acl.getEntriesList()) {
            

            if ((ace.getPrincipalBytes().equals(principalBytes)) &&
                    // need to find exact matching entries for everyone, as they don't have a qualifier
                    (isLocal ||
                    ( requireMatch == 
                      ((ace.getFlags() & 0x40) != 0 ))
                    )) {
                if (ace.getType() == AceType.ALLOW) {
                    // the everyone principal uses the POSIX access mask
                    // of the ACL when one is set
                    if (isEveryone && acl.getPosixAccessMask() != 0) {
                        allowMask |= acl.getPosixAccessMask();
                    } else {
                        allowMask |= (ace.getPermissions() & ~denyMask);
                    }
                } else {
                    denyMask |= ace.getPermissions();
                }
            }
        }

        return allowMask;
    }


    /**
     * Removes only the first ALLOW entry for the anonymous principal whose permissions equal
     * folderFullControlBits exactly, as added by defaultBucketAcl. It returns right after
     * removing, so the index loop never runs over the shifted entries. It returns false when no
     * entry matches.
     */
    public static boolean removeFullControlEntry(GlobalTypes.AccessControlList.Builder accessControlList) {
        for (int i = 0; i < accessControlList.getEntriesList().size(); i++) {
            AccessControlEntry ace = accessControlList.getEntries(i);
            if ((ace.getType() == AceType.ALLOW) && 
                    (ace.getPermissions() == folderFullControlBits) 
                    && ace.getPrincipalBytes().equals(anonymousPrincipal)) { 
                accessControlList.removeEntries(i);
                return true;
            }
        }
        return false;
    }
}
