/*
 * Holds an S3-style access policy: an owner ID plus a map from each Permission to the set of
 * grantees holding it. It can be built from mode bits, a stored access control list, request
 * headers, a canned ACL or an XML request body. Header and body parsing turn bad input into
 * S3Exception codes and bound the input by S3Config.maxAclEntries. toAcl turns the whole map into
 * an ACL for a resource type, and filterAcl derives folder READ entries for every grantee and
 * merges them into an existing list. Email grants reach toAcl's output only after
 * resolveEmailGrants has replaced them with ID grants.
 */
package com.peldavik.s3.acl2;

import static com.peldavik.s3.acl2.XmlTag.ACCESS_CONTROL_LIST;
import static com.peldavik.s3.acl2.XmlTag.ACCESS_CONTROL_POLICY;
import static com.peldavik.s3.acl2.XmlTag.GRANT;
import static com.peldavik.s3.acl2.XmlTag.GRANTEE;
import static com.peldavik.s3.acl2.XmlTag.OWNER;
import static com.peldavik.s3.acl2.XmlTag.PERMISSION;
import static com.peldavik.s3.acl2.XmlTag.XSI_TYPE;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.acl.AclBuilder;
import com.peldavik.s3.acl.AclUtils;
import com.peldavik.s3.acl.ResourceType;
import com.peldavik.s3.auth.AuthProvider;
import com.peldavik.s3.auth.CannedAcl;
import com.peldavik.s3.auth.CannedGroups;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.request.RequestContext;
import com.peldavik.util.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AclPolicy {

    /**
     * A permission may be missing from the map or map to null, which the header path stores when a
     * grant header is absent. The getters hand out these same set objects, so callers that change
     * a returned set change this policy.
     */
    private final EnumMap<Permission, Set<Grantee>> grants;
    /**
     * Tenant domain of the owner; getOwnerGrantee, toAcl and equals each handle a null value.
     */
    private final String ownerId;

    /**
     * The map is kept as given, not copied, so later addGrant or resolveEmailGrants calls also
     * change the caller's map.
     */
    public AclPolicy(String ownerId, EnumMap<Permission, Set<Grantee>> grants) {
        this.ownerId = ownerId;
        this.grants = grants;
    }

    /**
     * Grants come from AclUtils.grantsFromBits applied to the mode and the two group values; the
     * owner is stored without any prefix check.
     */
    public AclPolicy(int mode, String modeGroupId, String aclGroup, String ownerId) {
        this.ownerId = ownerId;
        this.grants = AclUtils.grantsFromBits(mode, modeGroupId, aclGroup, ownerId);
    }

    /**
     * The stored list is converted by AclUtils.grantMap, with the owner and mode group IDs passed
     * along.
     */
    public AclPolicy(GlobalTypes.AccessControlList acl, String ownerId, String modeGroupId) {
        this.ownerId = ownerId;
        this.grants = AclUtils.grantMap(acl, ownerId, modeGroupId);
    }

    /**
     * The owner comes from x-amz-owner, falling back to the actor's tenant domain when that header
     * is absent or empty. An owner starting with the USER or GROUP grantee prefix is rejected
     * through S3Errors.requireValid before any grant header is read.
     */
    public AclPolicy(Map<String, String> headers, S3Principal actor) {
        ownerId = Strings.isNullOrEmpty(headers.get("x-amz-owner")) ? actor.getTenantDomain() : headers
                .get("x-amz-owner");
        S3Errors.requireValid(!ownerId.startsWith(GranteeType.USER.getPrefix()));
        S3Errors.requireValid(!ownerId.startsWith(GranteeType.GROUP.getPrefix()));
        grants = parseGrants(headers, ownerId);
    }

    /**
     * The actor's tenant domain is both the owner and the ID the canned ACL is expanded for.
     */
    public AclPolicy(S3Principal actor, CannedAcl cannedAcl) {
        ownerId = actor.getTenantDomain();
        grants = cannedAcl.getAllGrants(ownerId);
    }

    /**
     * Reads the five x-amz-grant-* headers first, then merges the x-amz-acl canned ACL on top. A
     * trimGrants call after each step keeps the running total within S3Config.maxAclEntries by
     * cutting the surplus from the permission just added. For example, with a limit of 100 and 98
     * grants so far, a five-entry READ header leaves two READ grants. A missing header stores null
     * for its permission.
     */
    @SneakyThrows
    private static EnumMap<Permission, Set<Grantee>> parseGrants(Map<String, String> headers, String ownerId) {
        EnumMap<Permission, Set<Grantee>> grants = Maps.newEnumMap(Permission.class);
        try {
            grants.put(Permission.FULL_CONTROL, parseGrantHeader(headers
                    .get("x-amz-grant-full-control")));
            trimGrants(Permission.FULL_CONTROL, grants);

            grants.put(Permission.WRITE, parseGrantHeader(headers.get("x-amz-grant-write")));
            trimGrants(Permission.WRITE, grants);

            grants.put(Permission.READ, parseGrantHeader(headers.get("x-amz-grant-read")));
            trimGrants(Permission.READ, grants);

            grants.put(Permission.WRITE_ACP, parseGrantHeader(headers.get("x-amz-grant-write-acp")));
            trimGrants(Permission.WRITE_ACP, grants);

            grants.put(Permission.READ_ACP, parseGrantHeader(headers.get("x-amz-grant-read-acp")));
            trimGrants(Permission.READ_ACP, grants);

            CannedAcl cannedAcl = CannedAcl.fromString(headers.get("x-amz-acl"));
            if (cannedAcl != null) {
                // addGrants stores the canned set object itself when the permission has no set
                // yet, so the following trim may remove entries from that very set.
                addGrants(Permission.FULL_CONTROL,
                        cannedAcl.getGrants(Permission.FULL_CONTROL, ownerId), grants);
                trimGrants(Permission.FULL_CONTROL, grants);

                addGrants(Permission.WRITE, cannedAcl.getGrants(Permission.WRITE, ownerId), grants);
                trimGrants(Permission.WRITE, grants);

                addGrants(Permission.READ, cannedAcl.getGrants(Permission.READ, ownerId), grants);
                trimGrants(Permission.READ, grants);

                addGrants(Permission.WRITE_ACP, cannedAcl
                        .getGrants(Permission.WRITE_ACP, ownerId), grants);
                trimGrants(Permission.WRITE_ACP, grants);

                addGrants(Permission.READ_ACP, cannedAcl
                        .getGrants(Permission.READ_ACP, ownerId), grants);
                trimGrants(Permission.READ_ACP, grants);
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException, such as a malformed token from parseGrantHeader, is
            // logged with every header value and reported as MalformedACLError; other exceptions
            // propagate unchanged.
            Logging.logMessage(Logging.LEVEL_INFO, AclPolicy.class, 
                    "S3 ACL parsing failed for [x-amz-acl=%s, x-amz-grant-read=%s, x-amz-grant-write=%s, x-amz-grant-read-acp=%s, x-amz-grant-write-acp=%s, x-amz-grant-full-control=%s] because %s.",
                            headers.get("x-amz-acl"),
                            headers.get("x-amz-grant-read"), headers.get("x-amz-grant-write"),
                            headers.get("x-amz-grant-read-acp"),
                            headers.get("x-amz-grant-write-acp"),
                            headers.get("x-amz-grant-full-control"), e);
            throw new S3Exception(S3ErrorCode.MalformedACLError, e);
        }
        return grants;
    }

    /**
     * Parses the request body as an AccessControlPolicy document. An I/O failure while reading
     * becomes InternalError, and any other parse failure becomes MalformedXML. Only the first
     * S3Config.maxAclEntries Grant elements are read; later ones are ignored without an error.
     */
    @SneakyThrows
    public AclPolicy(RequestContext requestContext) {
        grants = Maps.newEnumMap(Permission.class);
        // This local shadows the final field so the field is assigned exactly once, after the
        // fallback to the body's tenant domain at the end.
        String ownerId = null;

        Document aclDoc = null;
        try (InputStream inputStream = requestContext.getBodyStream(false)) {
            aclDoc = XmlParser.parse(inputStream);
        } catch (IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.MalformedXML, e);
        }

        try {
            // Exactly one root node, named AccessControlPolicy, is required; a failed check
            // becomes InvalidArgument in the handler below.
            Preconditions.checkArgument(aclDoc.getChildNodes().getLength() == 1);

            Node acp = aclDoc.getChildNodes().item(0);
            Preconditions.checkArgument(ACCESS_CONTROL_POLICY.matches(acp.getNodeName()));

            int grantCount = 0;
            for (int i = 0; i < acp.getChildNodes().getLength(); i++) {
                Node tld = acp.getChildNodes().item(i);
                if (OWNER.matches(tld.getNodeName())) {
                    for (int j = 0; j < tld.getChildNodes().getLength(); j++) {
                        Node ownerChildNode = tld.getChildNodes().item(j);
                        // An ID element without text is skipped. A second ID with text fails as
                        // "Multiple owners declared.", even when it sits in a separate Owner
                        // element.
                        if (GranteeType.ID.matches(ownerChildNode.getNodeName(), null)) {
                            if (ownerChildNode.getChildNodes().item(0) == null) {
                                continue;
                            }
                            Preconditions.checkArgument(ownerId == null, "Multiple owners declared.");
                            ownerId = ownerChildNode.getChildNodes().item(0).getNodeValue();
                        }
                    }
                } else if (ACCESS_CONTROL_LIST.matches(tld.getNodeName())) {
                    for (int j = 0; j < tld.getChildNodes().getLength(); j++) {
                        Node grant = tld.getChildNodes().item(j);
                        // Grant elements past the limit are passed over silently, so grantCount
                        // counts Grant elements, not grantees.
                        if (GRANT.matches(grant.getNodeName()) && 
                                grantCount < S3Config.maxAclEntries.get()) {
                            grantCount++;
                            List<Node> grantees = Lists.newArrayList();
                            Permission permission = null;
                            for (int k = 0; k < grant.getChildNodes().getLength(); k++) {
                                Node grantChild = grant.getChildNodes().item(k);
                                // A Permission element with text sets the permission once.
                                // Permission.valueOf expects the enum constant name, so an unknown
                                // name throws IllegalArgumentException and becomes
                                // InvalidArgument. Every other child, including a Permission
                                // without text, goes to parseGrantees, which keeps only Grantee
                                // elements.
                                if (PERMISSION.matches(grantChild.getNodeName()) && 
                                        grantChild.getChildNodes().item(0) != null) {
                                    Preconditions.checkArgument(permission == null,
                                            "Permissions already set.");
                                    permission = Permission
                                            .valueOf(grantChild.getChildNodes().item(0).getNodeValue());
                                } else {
                                    grantees.add(grantChild);
                                }
                            }
                            // A Grant whose only child is its Permission adds nothing. Once any
                            // other child exists, a permission is required, even when none of
                            // those children is a Grantee.
                            if (!grantees.isEmpty()) {
                                Set<Grantee> tmpGrants = parseGrantees(grantees);
                                if (permission == null) {
                                    throw new IllegalArgumentException("No permission defined.");
                                }
                                // Grants with the same permission from different Grant elements
                                // are merged into one set.
                                if (grants.get(permission) != null) {
                                    grants.get(permission).addAll(tmpGrants);
                                } else {
                                    grants.put(permission, tmpGrants);
                                }
                            }
                        }
                    }
                }
            }
            // An absent or empty owner ID falls back to the tenant domain of the request body. The
            // same USER and GROUP prefix rules as in the header constructor then apply.
            this.ownerId = Strings.isNullOrEmpty(ownerId) ? requestContext.getBody().getTenantDomain()
                    : ownerId;
            S3Errors.requireValid(!this.ownerId.startsWith(GranteeType.USER.getPrefix()));
            S3Errors.requireValid(!this.ownerId.startsWith(GranteeType.GROUP.getPrefix()));
        } catch (S3Exception e) {
            // S3Exception from parseGrantees or requireValid has to be caught first; otherwise the
            // Throwable handler would relabel it as MalformedXML.
            throw e;
        } catch (IllegalArgumentException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        } catch (Throwable e) {
            // Anything else ends up here and is reported as MalformedXML, for example the
            // NullPointerException raised when a Grantee has no xsi:type attribute and
            // getNamedItem returns null.
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Error: %s while interpreting: %s", 
                    e, aclDoc.getTextContent());
            throw new S3Exception(S3ErrorCode.MalformedXML, e);
        }
    }

    /**
     * Turns the collected Grant children into grantees and ignores every node not named Grantee.
     * The xsi:type attribute picks the grantee type, and the child element named after that type
     * supplies the value; the type is then resolved again with that value. DOMException becomes
     * MalformedXML and IllegalArgumentException becomes InvalidArgument, both as S3Exception,
     * which the body constructor rethrows unchanged.
     */
    @SneakyThrows
    private static Set<Grantee> parseGrantees(List<Node> grantNodes) {
        Set<Grantee> grantees = Sets.newHashSet();
        try {
            for (Node gte : grantNodes) {
                if (!GRANTEE.matches(gte.getNodeName())) {
                    continue;
                }
                GranteeType type = GranteeType.fromXsiType(gte.getAttributes()
                        .getNamedItem(XSI_TYPE.toString()).getNodeValue(), null);
                GranteeType grantedToType = null;
                String grantedTo = null;
                for (int k = 0; k < gte.getChildNodes().getLength(); k++) {
                    Node c = gte.getChildNodes().item(k);
                    // If several matching children carry text, the last one wins; if none does,
                    // the type and value both stay null in the added Grantee.
                    if (type.matches(c.getNodeName(), null) && c.getChildNodes().item(0) != null) {
                        grantedTo = c.getChildNodes().item(0).getNodeValue();
                        grantedToType = GranteeType.fromXsiType(type.getXsiType(), grantedTo);
                    }
                }
                grantees.add(new Grantee(grantedToType, grantedTo));
            }
        } catch (DOMException e) {
            throw new S3Exception(S3ErrorCode.MalformedXML, e);
        } catch (IllegalArgumentException e) {
            throw new S3Exception(S3ErrorCode.InvalidArgument, e);
        }
        return grantees;
    }

    /**
     * Replaces each EMAIL_ADDRESS grantee in all five permission sets with an ID grantee holding
     * the tenant domain that auth returns. Because all five calls share one map, each address is
     * looked up only once per call, even when it appears under several permissions.
     */
    public void resolveEmailGrants(AuthProvider auth) {
        Map<String, String> emailToIdMap = Maps.newHashMap();
        mapEmailsToIds(auth, emailToIdMap, grants.get(Permission.FULL_CONTROL));
        mapEmailsToIds(auth, emailToIdMap, grants.get(Permission.WRITE));
        mapEmailsToIds(auth, emailToIdMap, grants.get(Permission.READ));
        mapEmailsToIds(auth, emailToIdMap, grants.get(Permission.WRITE_ACP));
        mapEmailsToIds(auth, emailToIdMap, grants.get(Permission.READ_ACP));
    }

    /**
     * Changes the given set in place; a null set is skipped.
     */
    private static void mapEmailsToIds(AuthProvider auth, Map<String, String> emailToIdMap, Set<Grantee> grantees) {
        if (grantees == null) {
            return;
        }
        // New ID grantees are collected separately and added after the loop, because adding to the
        // set during iteration would break the iterator. Removal goes through the iterator for the
        // same reason.
        Set<Grantee> idGrants = Sets.newHashSet();
        Iterator<Grantee> grantIterator = grantees.iterator();
        while (grantIterator.hasNext()) {
            Grantee grant = grantIterator.next();
            if (grant.getType() == GranteeType.EMAIL_ADDRESS) {
                grantIterator.remove();
                // containsKey is used rather than a null check, so a lookup that returned null is
                // cached as well and not repeated.
                if (!emailToIdMap.containsKey(grant.getValue())) {
                    emailToIdMap.put(grant.getValue(), auth.lookupTenantDomain(grant.getValue()));
                }
                idGrants.add(new Grantee(GranteeType.ID, emailToIdMap.get(grant.getValue())));
            }
        }
        grantees.addAll(idGrants);
    }

    /**
     * The parameter shadows the field, so the comparison is against the caller's owner, not this
     * policy's. The result is true only when the whole policy holds exactly one grant and it is
     * FULL_CONTROL for that ID. For example, a single READ grant passes the count check but fails
     * the FULL_CONTROL check.
     */
    public boolean isOwnerOnlyFullControl(String ownerId) {
        if (countGrants(grants) != 1) {
            return false;
        }
        if (getFullControl() == null || getFullControl().isEmpty()) {
            return false;
        }
        Grantee grantee = getFullControl().iterator().next();
        if (grantee.getType() == GranteeType.ID && ownerId.equals(grantee.getValue())) {
            return true;
        }
        return false;
    }

    /**
     * An empty owner yields null rather than an ID grantee with an empty value.
     */
    public Grantee getOwnerGrantee() {
        if (Strings.isNullOrEmpty(ownerId)) {
            return null;
        }
        return new Grantee(GranteeType.ID, ownerId);
    }

    /**
     * Returns the stored set or null; the other four getters work the same way.
     */
    public Set<Grantee> getFullControl() {
        return grants.get(Permission.FULL_CONTROL);
    }

    public Set<Grantee> getRead() {
        return grants.get(Permission.READ);
    }

    public Set<Grantee> getReadAcp() {
        return grants.get(Permission.READ_ACP);
    }

    public Set<Grantee> getWrite() {
        return grants.get(Permission.WRITE);
    }

    public Set<Grantee> getWriteAcp() {
        return grants.get(Permission.WRITE_ACP);
    }

    /**
     * A null set and an empty one both count as having no grants.
     */
    public boolean hasGrants(Permission permission) {
        return grants.get(permission) != null && !grants.get(permission).isEmpty();
    }

    /**
     * The local set shadows the field. It is created on first use, so the grant is stored even
     * when the permission had no entry or a null one.
     */
    public void addGrant(Permission permission, Grantee newGrant) {
        Set<Grantee> grants = this.grants.get(permission);
        if (grants == null) {
            grants = new HashSet<Grantee>();
            this.grants.put(permission, grants);
        }
        grants.add(newGrant);
    }

    /**
     * Grants READ on a folder to every grantee of this policy, whatever permission that grantee
     * holds. Returns null when the policy has no grants, when a non-empty acl already gives
     * anonymous users READ, or when it gives authenticated users READ and the policy has no
     * all-users grantee. With an empty acl the result is built from the mode bits; otherwise the
     * new entries are merged into acl.
     */
    public GlobalTypes.AccessControlList filterAcl(String requester, int mode, GlobalTypes.AccessControlList acl) {
        if (countGrants(grants) == 0) {
            return null;
        }

        if (!AclUtils.isEmptyAcl(acl) && AclUtils.anonymousAllows(
                        Permission.READ, acl, ResourceType.FOLDER)) {
            return null;
        }
        // Grantees of all permissions are pooled, so, for example, a WRITE_ACP grantee also gets
        // READ here.
        Set<Grantee> grantees = Sets.newHashSet();
        for (Set<Grantee> gs : grants.values()) {
            if (gs != null) {
                grantees.addAll(gs);
            }
        }
        if (!AclUtils.isEmptyAcl(acl) && 
                !grantees.contains(CannedGroups.ALL_USERS_GRANTEE) && 
                AclUtils.authenticatedAllows(
                        Permission.READ, acl, ResourceType.FOLDER)) {
            return null;
        }

        AclBuilder b = AclUtils.forResource(ResourceType.FOLDER);
        if (AclUtils.isEmptyAcl(acl)) {
            // When there is no ACL yet, the base entries come from the mode bits; the owner's read
            // permission from the high bits also decides whether the requester's own grant can be
            // skipped.
            Permission readPermission = AclUtils.permissionFromHighBits(mode);
            if (readPermission != null) {
                b.addOwnerPermission(readPermission);
            }
            Permission writePermission = AclUtils.permissionFromMidBits(mode);
            if (writePermission != null) {
                b.addOwningGroupPermission(writePermission);
            }
            Permission execPermission = AclUtils.permissionFromLowBits(mode);
            if (execPermission != null) {
                b.addOthersPermission(execPermission);
            }
            // An all-users or authenticated-users grantee ends the method with that single group
            // entry on top of the mode-bit entries, and every other grantee is left out.
            if (grantees.contains(CannedGroups.ALL_USERS_GRANTEE)) {
                return b.addAllUsersPermission(Permission.READ).build();
            } else if (grantees.contains(CannedGroups.AUTHENTICATED_USERS_GRANTEE)) {
                return b.addAuthenticatedUsersPermission(Permission.READ).build();
            }
            // The requester match uses the value alone, so a USER, GROUP or ID grantee with the
            // requester's value is skipped alike. Since READ and FULL_CONTROL both cover READ,
            // either owner permission allows the skip.
            for (Grantee g : grantees) {
                if (g.getValue().equals(requester) && readPermission != null
                        && readPermission.covers(Permission.READ)) {
                    // skip check if explicitly allowed
                    continue;
                }

                // Any type other than GROUP, USER or ID is logged and dropped in this branch.
                switch (g.getType()) {
                case GROUP:
                    b.addGroupPermission(g.getValue(), g.getQualifier(), Permission.READ);
                    break;
                case USER:
                    b.addUserPermission(g.getValue(), g.getQualifier(), Permission.READ);
                    break;
                case ID:
                    b.addIdPermission(g.getValue(), Permission.READ);
                    break;
                default:
                    Logging.logMessage(Logging.LEVEL_INFO, this, 
                            "Unsupported grantee %s was ignored.", g);
                    break;
                }
            }
        } else {
            // Either group grantee ends the method at once, merging only that entry into acl.
            if (grantees.contains(CannedGroups.ALL_USERS_GRANTEE)) {
                return b.addAllUsersPermission(Permission.READ).mergeInto(acl);
            } else if (grantees.contains(CannedGroups.AUTHENTICATED_USERS_GRANTEE) && 
                    !AclUtils.authenticatedAllows(
                            Permission.READ, acl, ResourceType.FOLDER)) {
                return b.addAuthenticatedUsersPermission(Permission.READ).mergeInto(acl);
            }
            // No new entry is made for grantees that acl already lets read, or for the requester
            // when AclUtils.idAllows reports READ for acl.
            for (Grantee g : grantees) {
                if (AclUtils.canAccess(requester, g, Permission.READ, acl, ResourceType.FOLDER)) {
                    continue;
                }
                if (g.getValue().equals(requester) &&
                        AclUtils.idAllows(Permission.READ, acl, ResourceType.FOLDER)) {
                    continue;
                }

                // Unlike the empty-acl branch, every type other than USER or GROUP, email and URI
                // included, is added as an ID entry carrying its raw value.
                switch (g.getType()) {
                case USER:
                    b.addUserPermission(g.getValue(), g.getQualifier(), Permission.READ);
                    break;
                case GROUP:
                    b.addGroupPermission(g.getValue(), g.getQualifier(), Permission.READ);
                    break;
                default:
                    b.addIdPermission(g.getValue(), Permission.READ);
                }
            }
            return b.mergeInto(acl);
        }

        // Reached only from the empty-acl branch; the merge branch returns above.
        return b.build();
    }

    /**
     * Builds a complete ACL for the resource type from every non-empty permission set. Entries
     * whose value equals requester lose their name: a USER becomes a user entry with a null name,
     * a GROUP becomes the owning-group entry and an ID becomes the owner entry. The owner is set
     * only when it is known and differs from requester.
     */
    public GlobalTypes.AccessControlList toAcl(String requester, ResourceType resourceType) {
        AclBuilder b = AclUtils.forResource(resourceType);
        if (!Strings.isNullOrEmpty(ownerId) && !requester.equals(ownerId)) {
            b.setOwner(ownerId);
        }
        for (Map.Entry<Permission, Set<Grantee>> e : grants.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            Permission p = e.getKey();
            for (Grantee g : e.getValue()) {
                switch (g.getType()) {
                case USER:
                    if (g.getValue().equals(requester)) {
                        b.addUserPermission(null, g.getQualifier(), p);
                    } else {
                        b.addUserPermission(g.getValue(), g.getQualifier(), p);
                    }
                    break;
                case GROUP:
                    if (g.getValue().equals(requester)) {
                        b.addOwningGroupPermission(p);
                    } else {
                        b.addGroupPermission(g.getValue(), g.getQualifier(), p);
                    }
                    break;
                case ID:
                    if (g.getValue().equals(requester)) {
                        b.addOwnerPermission(p);
                    } else {
                        b.addIdPermission(g.getValue(), p);
                    }
                    break;
                // Only the all-users and authenticated-users URIs produce entries; any other URI
                // is dropped without a log message.
                case URI:
                    if (CannedGroups.ALL_USERS_GRANTEE.getValue().equals(g.getValue())) {
                        b.addAllUsersPermission(p);
                    } else if (CannedGroups.AUTHENTICATED_USERS_GRANTEE.getValue().equals(
                            g.getValue())) {
                        b.addAuthenticatedUsersPermission(p);
                    }
                    break;
                // EMAIL_ADDRESS grantees land here, so they appear in the ACL only after
                // resolveEmailGrants has turned them into ID grants.
                default:
                    Logging.logMessage(Logging.LEVEL_INFO, this, 
                            "Unsupported grantee %s was ignored.", g);
                }
            }
        }
        return b.build();
    }

    /**
     * A null set counts as zero, and a grantee listed under two permissions counts twice.
     */
    private static int countGrants(EnumMap<Permission, Set<Grantee>> grants) {
        int sum = 0;
        for (Set<Grantee> grantees : grants.values()) {
            sum += grantees == null ? 0 : grantees.size();
        }
        return sum;
    }

    // Drops grants of the given permission until the total is within the configured maximum.
    private static void trimGrants(Permission permission, EnumMap<Permission, Set<Grantee>> grants) {
        // Entries are removed in the set's iteration order, so the caller does not choose which
        // grantees survive. The permission's set must be non-null whenever the total exceeds the
        // limit; parseGrants keeps that true by trimming after each addition.
        int grantCount = countGrants(grants);
        if (grantCount > S3Config.maxAclEntries.get()) {
            int remainingGrants = grantCount - S3Config.maxAclEntries.get();
            Iterator<Grantee> vitim = grants.get(permission).iterator();
            while (remainingGrants > 0 && vitim.hasNext()) {
                vitim.next();
                vitim.remove();
                remainingGrants--;
            }
        }
    }

    /**
     * Null or empty input does nothing; otherwise the set is merged into the existing one, or
     * stored as the same object, not a copy.
     */
    private static void addGrants(Permission permission, Set<Grantee> grantsToMerge, EnumMap<Permission, Set<Grantee>> grants) {
        if (grantsToMerge == null || grantsToMerge.isEmpty()) {
            return;
        }
        if (grants.get(permission) != null) {
            grants.get(permission).addAll(grantsToMerge);
        } else {
            grants.put(permission, grantsToMerge);
        }
    }

    /**
     * hashCode always throws, so using a policy as a key in a hash-based collection fails.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    /**
     * Owner IDs must match exactly, and null matches only null. For each permission a null set
     * equals an empty one, and two non-null sets must contain each other. For example, {READ:
     * null} equals {READ: []} but not {READ: [x]}.
     */
    @Override
    public boolean equals(Object otherAcl) {
        if (otherAcl instanceof AclPolicy) {
            AclPolicy o = (AclPolicy) otherAcl;
            if (ownerId == null && o.ownerId != null) {
                return false;
            }
            if (ownerId != null && !ownerId.equals(o.ownerId)) {
                return false;
            }
            for (Permission p : Permission.values()) {
                Set<Grantee> grantsIMake = grants.get(p);
                Set<Grantee> grantsOtherMake = o.grants.get(p);
                if (grantsIMake == null && grantsOtherMake == null) {
                    continue;
                }
                if (grantsIMake == null && grantsOtherMake.isEmpty()) {
                    continue;
                }
                if (grantsIMake == null) {
                    return false;
                }
                if (grantsOtherMake == null && grantsIMake.isEmpty()) {
                    continue;
                }
                if (grantsOtherMake == null) {
                    return false;
                }
                if (!grantsIMake.containsAll(grantsOtherMake)) {
                    return false;
                }
                if (!grantsOtherMake.containsAll(grantsIMake)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Prints the owner, then one line per mapped permission in enum declaration order, showing a
     * null set as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("owner: " + ownerId + "\n");
        for (Map.Entry<Permission, Set<Grantee>> e : grants.entrySet()) {
            sb.append(e.getKey().toString() + ": " + e.getValue() + "\n");
        }
        return sb.toString();
    }

    /**
     * Parses a header such as id="u1", id=u2 into grantees: comma-separated key=value pairs, each
     * trimmed, with one pair of surrounding double quotes stripped from the value. A missing or
     * empty header yields null. A token that does not split into exactly two parts throws
     * IllegalArgumentException; because split drops trailing empty strings, id= is rejected, and
     * so is any value containing =.
     */
    static Set<Grantee> parseGrantHeader(String headerContent) {
        if (Strings.isNullOrEmpty(headerContent)) {
            return null;
        }
        Set<Grantee> grantees = Sets.newHashSet();
        String[] tokens = headerContent.split(",");
        for (String t : tokens) {
            String v[] = t.trim().split("=");
            Preconditions.checkArgument(v.length == 2, "Invalid grantee assignment " + t + ".");
            String value = v[1];
            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            GranteeType type = GranteeType.fromHeaderType(v[0], value);
            grantees.add(new Grantee(type, value));
        }
        return grantees;
    }

}
