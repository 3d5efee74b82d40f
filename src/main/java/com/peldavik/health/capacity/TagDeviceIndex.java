/*
 * Accumulates capacity figures for one tag profile, fed device by device through addDevice. Each
 * device is filed under one availability bucket and into a running total, and, when it can take
 * placement, into the stats of each failure domain level it belongs to. Equivalent tag sets and
 * policy rules can be merged in later, each time by swapping the volatile fields to new
 * unmodifiable collections rather than editing the current ones. The device id bit set is the
 * caller's own instance, filled in place and handed back by its getter. toString prints all of
 * this as a multi-line report.
 */
package com.peldavik.health.capacity;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.common.placement.DiskTypeEstimator;
import com.peldavik.systemstate.DeviceContentView;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.registry.FailureDomainResolver;
import com.peldavik.registry.database.accounting.PolicyView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import static java.lang.Math.toIntExact;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;

/**
 * Represents a single tag profile over a device set.
 * <p>Capacity stats are kept for these sets of input devices:
 *   <ul>
 *     <li> Total: All ONLINE/OFFLINE/DRAIN/REGENERATE devices
 *     <li> ONLINE devices, split by whether the data content is usable.
 *           Only ONLINE devices are added to the failure domain stats.
 *     <li> OFFLINE/DRAIN/REGENERATE devices, which cannot be used for placement
 *   </ul>
 */
public class TagDeviceIndex
{
    /**
     * The content type whose failure domain service list is read from each added device.
     */
    private final DIRDATAMODEL.DeviceContent.ContentType contentType;
    /**
     * Usually contains one SortedSet tag set, but may have more if further tag sets
     * are merged in. Empty if created without tags.
     */
    volatile List tagSets;
    /**
     * Never <tt>null</tt>.
     */
    final DeviceUsageStats totalStats;
    /**
     * A bucket exists only once a device with that availability has been added; the TreeMap keeps
     * the keys in their natural order.
     */
    public final Map<DeviceAvailability, DeviceUsageStats> statsByAvailability;
    /**
     * Bit set of all device IDs currently indexed.
     */
    private final BitSet deviceIds; 
    /**
     * Indexed by {@link GLOBALCONFIGURATION.FailureDomainType#getNumber()}.
     * Never contains <tt>null</tt>.
     */
    private final FailureDomainStats[] domainStats;
    /**
     * Cannot be <tt>null</tt>, but can be empty.
     */
    private volatile Map policyRules;
    
    private static final Comparator DEFAULT_COMPARATOR = new TagSetComparator();
    
    TagDeviceIndex(DIRDATAMODEL.DeviceContent.ContentType contentType, SortedSet entryTags, Map policyRules, BitSet deviceIds)
    {
        this.contentType = contentType;
        // The caller's map is wrapped as an unmodifiable view, not copied; mergeTagSets later
        // swaps in a freshly merged map.
        this.policyRules = unmodifiableMap(policyRules);
        this.deviceIds = deviceIds;
        if (entryTags.isEmpty()) {
            this.tagSets = List.of();
        } else {
            List newTagSets = new ArrayList<>();
            newTagSets.add(entryTags);
            newTagSets.sort(DEFAULT_COMPARATOR);
            this.tagSets = unmodifiableList(newTagSets);
        }
        this.statsByAvailability = new TreeMap<>();
        this.totalStats = new DeviceUsageStats();
        // The array length is the number of enum values, so each getNumber() must lie below it;
        // every slot is filled, so lookups never see null.
        this.domainStats = new FailureDomainStats[GLOBALCONFIGURATION.FailureDomainType.values().length];
        for (GLOBALCONFIGURATION.FailureDomainType e : GLOBALCONFIGURATION.FailureDomainType.values()) {
            domainStats[e.getNumber()] = new FailureDomainStats();
        }
    }
    
    void addDevice(DeviceView device)
    {
        DeviceAvailability availability;
        // DECOMMISSIONED devices are left out entirely, including from the id set and the total;
        // any unlisted status trips the assertion when assertions are on, and is otherwise
        // ignored.
        switch (device.getDeviceStatus()) {
        case DECOMMISSIONED:
            return;
        case DRAIN:
        case OFFLINE:
        case REGENERATE:
            availability = DeviceAvailability.UNUSABLE_FOR_PLACEMENT;
            break;
        case ONLINE:
            // is the data content usable?
            if (device.isContentUsable(DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE)) {
                availability = DeviceAvailability.ONLINE_AVAILABLE;
            } else {
                availability = DeviceAvailability.ONLINE_UNAVAILABLE;
            }
            break;
        default:
            assert false : device;
            return;
        }
        // toIntExact throws ArithmeticException for ids outside the int range, and it does so
        // before any stats are touched.
        deviceIds.set(toIntExact(device.getDeviceId()));
        DeviceUsageStats usageStats = statsByAvailability.get(availability);
        if (usageStats == null) {
            usageStats = new DeviceUsageStats();
            statsByAvailability.put(availability, usageStats);
        }
        final long capacity = device.getDeviceCapacity();
        // The same three figures go to both the bucket and the total, so the total always equals
        // the sum of the buckets.
        final long usableCapacity = DiskTypeEstimator.getUsableCapacity(device.getDetectedDiskType(), capacity);
        final long usedValue = device.getTotalUsedBytes(); 
        usageStats.addDevice(capacity, usableCapacity, usedValue);
        totalStats.addDevice(capacity, usableCapacity, usedValue);

        // Devices that cannot take placement still count in the id set, their bucket and the
        // total.
        if (availability == DeviceAvailability.UNUSABLE_FOR_PLACEMENT) {
            // No placement on this device - do not add to domains
            return;
        }
        DeviceContentView deviceContent = device.getContent(contentType);
        if (deviceContent == null) {
            return;
        }
        // A device adds its figures once per listed service at that service's level, so two
        // services on one level count it twice there.
        for (DIRREGISTRY.FailureDomainInfo fd : deviceContent.getServiceList()) {
            if (fd.getNameBytes().equals(FailureDomainResolver.noneNameBytes)) {
                // "none" failure domain label skipped
                continue;
            }
            FailureDomainStats stats = domainStats[fd.getDomainType().getNumber()];
            stats.addDevice(fd.getName(), capacity, usableCapacity, usedValue);
        }
        
    }
    
    /**
     * @param tagSet can be empty if the new entry wants to be merged into the existing profile
     */
    void mergeTagSets(SortedSet tagSet, Map policyRules)
    {
        // An empty tag set leaves the list unchanged but still lets the policy rules below merge.
        if (!tagSet.isEmpty()) {
            List newTagSets = new ArrayList(tagSets);
            newTagSets.add(tagSet);
            newTagSets.sort(DEFAULT_COMPARATOR);
            // Replacing the whole list means concurrent readers of the volatile field see either
            // the old list or the complete new one, both sorted.
            this.tagSets = unmodifiableList(newTagSets);
        }
        // Values are unioned per key, never replaced; for example, {P: {a}} merged with {P: {b},
        // Q: {c}} gives {P: {a, b}, Q: {c}}.
        Map merged = new HashMap<>(this.policyRules);
        for (Entry rule : (Set<Entry>) policyRules.entrySet()) {
            mergeEntry(merged, rule);
        }
        this.policyRules = unmodifiableMap(merged);
    }
    
    DeviceUsageStats getStats(DeviceAvailability options)
    {
        // Returns the shared EMPTY instance when no device with that availability has been added.
        return statsByAvailability.getOrDefault(options, DeviceUsageStats.EMPTY);
    }
    
    /**
     * Returns the stats for a failure domain level.
     * @return never null
     */
    FailureDomainStats getDomainStats(GLOBALCONFIGURATION.FailureDomainType type) 
    {
        return domainStats[type.getNumber()];
    }
    
    boolean containsTag(String tag)
    {
        // With no tag sets, nothing matches and the result is false.
        for (SortedSet tagSet : (List<SortedSet>) tagSets) {
            if (tagSet.contains(tag)) {
                return true;
            }
        }
        return false;
    }
    
    public SortedSet getFirstTagSet()
    {
        // A profile without tags yields an empty sorted set here rather than throwing.
        return (SortedSet) tagSetsOrEmpty().get(0);
    }

    public List getTagSets()
    {
        return tagSetsOrEmpty();
    }

    private List tagSetsOrEmpty()
    {
        // A profile created without tags presents itself as one empty tag set, so indexing element
        // 0 always finds a value.
        return tagSets.isEmpty() 
                ? List.of(Collections.emptySortedSet()) 
                : tagSets;
    }

    public BitSet getDeviceIds()
    {
        return deviceIds;
    }

    public Set<PolicyView> getPolicyKeys()
    {
        return policyRules.keySet();
    }

    public Set getPolicyValues(PolicyView key)
    {
        // A missing key yields an empty sorted set instead of null.
        return (Set) policyRules.getOrDefault(key, Collections.emptySortedSet());
    }
    
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(tagSetsOrEmpty().get(0) + ":\n");
        b.append("  Equivalent tags: " + tagSetsOrEmpty() +"\n");
        b.append("  Total (without DECOMMISSIONED): "+ totalStats +"\n");
        b.append("    " + deviceIds +"\n");
        // These availability lines print null for any bucket that never received a device.
        b.append("  ONLINE available: " + statsByAvailability.get(DeviceAvailability.ONLINE_AVAILABLE) +"\n");
        b.append("  ONLINE unavailable: " + statsByAvailability.get(DeviceAvailability.ONLINE_UNAVAILABLE) +"\n");
        b.append("  OFFLINE/DRAIN/REGENERATE: " + statsByAvailability.get(DeviceAvailability.UNUSABLE_FOR_PLACEMENT) +"\n");
        
        b.append("  Failure domain topology:\n");
        // Levels are walked in enum declaration order, so a non-empty level that follows an empty
        // one is not printed.
        for (GLOBALCONFIGURATION.FailureDomainType t : GLOBALCONFIGURATION.FailureDomainType.values()) {
            FailureDomainStats stats = getDomainStats(t);
            if (stats.isEmpty()) {
                // stop at the first empty level
                break;
            }
            b.append("    "+ t +": " + stats +"\n");
        }

        b.append("  Policy rules:\n");
        for (Entry rule : (Set<Entry>) policyRules.entrySet()) {
            // Each rule prints as its value set, followed by its policy key.
            b.append("    "+ rule.getValue() +": "+ rule.getKey() +"\n");
        }
        return b.toString();
    }

    /**
     * A new key gets a TreeSet, so its values are kept sorted; for an existing key, the values are
     * added to the set the map already holds.
     */
    private static void mergeEntry(Map merged, Entry rule)
    {
        Set entry = (Set) merged.get(rule.getKey());
        if (entry == null) {
            entry = new TreeSet<>();
            merged.put(rule.getKey(), entry);
        }
        entry.addAll((Collection) rule.getValue());
    }
}
