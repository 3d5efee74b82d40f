/*
 * Turns enum values from the shared policy model into display strings for the web console's policy
 * screens, and adds a few small helpers for choosing presets and naming policies. Each convert
 * method switches over one enum and maps each constant it handles to a localized message, to the
 * SharedMessages bundle for file filter types, or to a fixed symbol. A constant the switch does
 * not list raises IllegalStateException, so adding an enum value without a matching case fails at
 * display time rather than showing a blank label. The methods keep no mutable state; the only
 * shared value is the MESSAGES bundle, created once through GWT.create from the nested
 * WidgetMessages interface.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FilePrefetchPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.ClientCachePolicy;
import com.peldavik.ui.webconsole.shared.policies.ConcurrentAppendHandlingPolicy;
import com.peldavik.ui.webconsole.shared.policies.DistributionSchemaReplication;
import com.peldavik.ui.webconsole.shared.policies.FileLockPolicy;
import com.peldavik.ui.webconsole.shared.policies.FileRecodePolicy;
import com.peldavik.ui.webconsole.shared.policies.FileRedundancyPolicy;
import com.peldavik.ui.webconsole.shared.policies.FileScope;
import com.peldavik.ui.webconsole.shared.policies.PageCachePolicy;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.PolicyScope;
import com.peldavik.ui.webconsole.shared.policies.RpcRetryOperationsPolicy;
import com.peldavik.ui.webconsole.shared.policies.TenantScope;
import com.peldavik.ui.webconsole.shared.policies.VolumeEncryptionPolicy;
import com.peldavik.ui.webconsole.shared.policies.VolumeScope;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public class PolicyUtils {

    /**
     * Private so the class is used only through its static members and is never instantiated.
     */
    private PolicyUtils() {
    }

    /**
     * Returns true only when all three conditions clear: no targeted policy with mixed scopes, no
     * non-global names, and a next prior scope other than GLOBAL_DEFAULT. For example (false,
     * false, GLOBAL_DEFAULT) gives false, while (false, false, any other scope or null) gives
     * true.
     */
    public static boolean canBeSelected(boolean hasTargetedPolicyButMixedScopes, boolean hasNonGlobalNames,
                                        PolicyRule.PriorScope nextPriorScope){
        if (hasTargetedPolicyButMixedScopes || hasNonGlobalNames || nextPriorScope == PolicyRule.PriorScope.GLOBAL_DEFAULT) {
            return false;
        }
        return true;
    }

    /**
     * Returns the presets of the list whose id differs from the given preset.
     * Returns null if the list is null, or if it is empty while a preset is given.
     */
    @Nullable
    public static final Collection<PolicyPreset> extractNotUsedPresets(
            PolicyPreset composePresetFromRules, List<PolicyPreset> composePredecessorPresets) {
        // With no preset to exclude, the given list is returned as is, the same instance without
        // filtering, so an empty list comes back empty rather than null.
        if(composePresetFromRules == null){
            if(composePredecessorPresets != null){
                return composePredecessorPresets;
            }
            return null;
        } else {
            // The filtered result is a new list in the input's order, so the caller's list is
            // never changed.
            if(composePredecessorPresets != null && !composePredecessorPresets.isEmpty()){
                final List<PolicyPreset> notUsedPresets = Lists.newArrayList();
                for(PolicyPreset preset: composePredecessorPresets){
                    // Ids are compared with equals, so every preset sharing the given id is
                    // dropped, duplicates included. For example, ids [a, b, a] with preset id a
                    // give [b].
                    if(preset.getId().equals(composePresetFromRules.getId())){
                        continue;
                    }
                    notUsedPresets.add(preset);
                }
                return notUsedPresets;
            }
        }
        // Reached only when a preset is given but the list is null or empty.
        return null;
    }

    /**
     * Unlike the other converters, this one reads from SharedMessages, not from the local
     * WidgetMessages bundle, so its labels are translated there.
     */
    public static String convertFileScopeFilterTypeToHumanReadable(FileScope.FilterType filterType) {
        final String filterTypeString;
        // Switching on a null enum reference throws NullPointerException before any case is tried,
        // in every converter here.
        switch (filterType) {
            case LAST_ACCESS_AGE_S:
                filterTypeString = SharedMessages.MESSAGES.lastAccessAgeToHuman();
                break;
            case LAST_MODIFICATION_AGE_S:
                filterTypeString = SharedMessages.MESSAGES.lastModificationAgeToHuman();
                break;
            case NAME:
                filterTypeString = SharedMessages.MESSAGES.fileName();
                break;
            case OWNER_USER_NAME:
                filterTypeString = SharedMessages.MESSAGES.fileOwner();
                break;
            case EXPECTED_SIZE_OF_NEW_FILE:
                filterTypeString = SharedMessages.MESSAGES.expectedFileSize();
                break;
            case CURRENT_FILE_SIZE:
                filterTypeString = SharedMessages.MESSAGES.currentFileSize();
                break;
            case DIRECTORY_XATTR:
                filterTypeString = SharedMessages.MESSAGES.directoryXattr();
                break;
            case FILE_XATTR:
                filterTypeString = SharedMessages.MESSAGES.fileXattr();
                break;
            case RECURSIVE_DIRECTORY_XATTR:
                filterTypeString = SharedMessages.MESSAGES.recursiveDirectoryXattr();
                break;
            // Reached only for a FilterType constant that none of the cases above lists.
            default:
                throw new IllegalStateException("Unknown filter type: " + filterType);
        }
        return filterTypeString;
    }

    /**
     * The five text-matching operators get localized phrases; the five comparison operators map to
     * fixed ASCII symbols that are the same in every locale.
     */
    public static String convertFileScopeOperatorToHumanReadable(FileScope.Operator operator) {
        final String operatorString;
        switch (operator) {
            case CONTAINS:
                operatorString = MESSAGES.containsToHuman();
                break;
            case STARTS_WITH:
                operatorString = MESSAGES.startsWithToHuman();
                break;
            case ENDS_WITH:
                operatorString = MESSAGES.endsWithToHuman();
                break;
            case EXTENSION_MATCHES:
                operatorString = MESSAGES.extensionMatchesToHuman();
                break;
            case REGEX_MATCHES:
                operatorString = MESSAGES.regexMatchesToHuman();
                break;
            case EQUALS:
                operatorString = "=";
                break;
            case LARGER_THAN:
                operatorString = ">";
                break;
            case SMALLER_THAN:
                operatorString = "<";
                break;
            case LARGER_THAN_OR_EQUAL_TO:
                operatorString = ">=";
                break;
            case SMALLER_THAN_OR_EQUAL_TO:
                operatorString = "<=";
                break;
            default:
                throw new IllegalStateException("Unknown operator: " + operator);
        }
        return operatorString;
    }

    /**
     * The hard-coded English prefix is joined to the localized phrase. With default messages,
     * NAME_REGEX gives "tenant name matches regexp" and UUID gives "tenant uuid equals".
     */
    public static String convertTenantScopeFilterTypeToHumanReadable(TenantScope.FilterType filterType) {
        final String filterTypeString;
        switch (filterType) {
            case LABEL_PATTERN:
                filterTypeString = "tenant " + MESSAGES.labelRegexToHuman();
                break;
            case NAME_REGEX:
                filterTypeString = "tenant " + MESSAGES.nameRegexToHuman();
                break;
            case UUID:
                filterTypeString = "tenant " + MESSAGES.uuidToHuman();
                break;
            default:
                throw new IllegalStateException("Unknown filter type: " + filterType);
        }
        return filterTypeString;
    }

    /**
     * Same three phrases as the tenant converter with a "volume " prefix, e.g. LABEL_PATTERN gives
     * "volume label matches regexp".
     */
    public static String convertVolumeScopeFilterTypeToHumanReadable(VolumeScope.FilterType filterType) {
        final String filterTypeString;
        switch (filterType) {
            case LABEL_PATTERN:
                filterTypeString = "volume " + MESSAGES.labelRegexToHuman();
                break;
            case NAME_REGEX:
                filterTypeString = "volume " + MESSAGES.nameRegexToHuman();
                break;
            case UUID:
                filterTypeString = "volume " + MESSAGES.uuidToHuman();
                break;
            default:
                throw new IllegalStateException("Unknown filter type: " + filterType);
        }
        return filterTypeString;
    }

    /**
     * With default messages ALL_OF gives "match all of" and ANY_OF gives "match any of".
     */
    public static String convertFileOperatorToHumanReadable(PolicyScope.Operator operator) {
        final String operatorString;
        switch (operator) {
            case ALL_OF:
                operatorString = MESSAGES.allOf();
                break;
            case ANY_OF:
                operatorString = MESSAGES.anyOf();
                break;
            default:
                throw new IllegalStateException("Unknown file operator: " + operator);
        }
        return operatorString;
    }

    /**
     * Maps the two striping methods to the "block level" and "object level" menu labels.
     */
    public static String convertReplicationStripingToMenuText(DistributionSchemaReplication.StripingMethod striping) {
        final String replcationStripingMenuText;
        switch (striping) {
            case BLOCK_LEVEL:
                replcationStripingMenuText = MESSAGES.blockLevel();
                break;
            case OBJECT_LEVEL:
                replcationStripingMenuText = MESSAGES.objectLevel();
                break;
            default:
                throw new IllegalStateException("Unknown striping method: " + striping);
        }
        return replcationStripingMenuText;
    }

    /**
     * Each of the four modes has its own label; with default messages KEEP_ALWAYS reads "keep
     * after close (local caching)".
     */
    public static String convertPaheCacheModeToMenuText(PageCachePolicy.Mode pageCacheMode) {
        final String pageCacheModeMenuText;
        switch (pageCacheMode) {
            case FLUSH_ALWAYS:
                pageCacheModeMenuText = MESSAGES.pgCacheFlush();
                break;
            case KEEP_ALWAYS:
                pageCacheModeMenuText = MESSAGES.pgCacheKeep();
                break;
            case USE_HEURISTIC:
                pageCacheModeMenuText = MESSAGES.pgCacheHeuristic();
                break;
            case DISABLE_PAGECACHE:
                pageCacheModeMenuText = MESSAGES.pgDisablePagecache();
                break;
            default:
                throw new IllegalStateException("Unknown page cache mode: " + pageCacheMode);
        }
        return pageCacheModeMenuText;
    }

    /**
     * Default labels are "forever", "forever unless full", "interactive" and "never", one per
     * retry mode.
     */
    public static String convertRetryModeToMenuText(RpcRetryOperationsPolicy.Mode retryMode) {
        final String menuText;
        switch (retryMode) {
            case RETRY_FOREVER:
                menuText = MESSAGES.retryForever();
                break;
            case RETRY_FOREVER_UNLESS_FULL:
                menuText = MESSAGES.retryForeverUnlessFull();
                break;
            case RETRY_INTERACTIVE:
                menuText = MESSAGES.retryInteractive();
                break;
            case RETRY_NEVER:
                menuText = MESSAGES.retryNever();
                break;
            default:
                throw new IllegalStateException("Unknown RPC retry operations mode: " + retryMode);
        }
        return menuText;
    }

    /**
     * LOST_LOCK_IO_ERROR reuses the ioError message that the concurrent-append converter also
     * uses, so changing that text changes both menus.
     */
    public static String convertLostLockBehaviourToMenuText(FileLockPolicy.LostLockBehavior lostLockBehaviour) {
        final String menuText;
        switch (lostLockBehaviour) {
            case LOST_LOCK_BLOCK_IO: {
                menuText = MESSAGES.blockIo();
                break;
            }
            case LOST_LOCK_IO_ERROR: {
                menuText = MESSAGES.ioError();
                break;
            }
            case LOST_LOCK_KILL_APPLICATION: {
                menuText = MESSAGES.killApplication();
                break;
            }
            default:
                throw new IllegalStateException("Unknown lost lock behaviour: " + lostLockBehaviour);
        }
        return menuText;
    }

    /**
     * With default messages, the file modes read "lock entire file, ..." and the IO modes read
     * "lock individual block, ..."; NO_LOCKING reads "off".
     */
    public static String convertImplicitLockingModeToMenuText(FileLockPolicy.ImplicitLockingMode lockingMode) {
        final String menuText;
        switch (lockingMode) {
            case FILE_BLOCKING: {
                menuText = MESSAGES.fileBlocking();
                break;
            }
            case FILE_NON_BLOCKING: {
                menuText = MESSAGES.fileNonBlocking();
                break;
            }
            case IO_BLOCKING: {
                menuText = MESSAGES.ioBlocking();
                break;
            }
            case IO_NON_BLOCKING: {
                menuText = MESSAGES.ioNonBlocking();
                break;
            }
            case NO_LOCKING: {
                menuText = MESSAGES.noLocking();
                break;
            }
            default:
                throw new IllegalStateException("Unknown implicit locking mode: " + lockingMode);
        }
        return menuText;
    }

    /**
     * With default messages DISABLE_FOR_O_DIRECT gives "disable for o_direct".
     */
    public static String convertCacheModeToMenuText(ClientCachePolicy.Mode cacheMode) {
        final String menuText;
        switch (cacheMode) {
            case DISABLE_ALWAYS:
                menuText = MESSAGES.disableAlways();
                break;
            case DISABLE_FOR_O_DIRECT:
                menuText = MESSAGES.disableForOdirect();
                break;
            case ENABLE_ALWAYS:
                menuText = MESSAGES.enableAlways();
                break;
            default:
                throw new IllegalStateException("Unknown cache mode: " + cacheMode);
        }
        return menuText;
    }

    /**
     * IO_ERROR shares the ioError message with the lost-lock converter.
     */
    public static String convertConcurrentAppendHandlingBehaviourToMenuText(
            ConcurrentAppendHandlingPolicy.Behavior concurrentAppendHandlingBehavior) {
        final String menuText;
        switch (concurrentAppendHandlingBehavior) {
            case ALLOW_READ_MODIFY_WRITE:
                menuText = MESSAGES.allowReadModifyWrite();
                break;
            case IO_ERROR:
                menuText = MESSAGES.ioError();
                break;
            default:
                throw new IllegalStateException("Unknown concurrent append handling behaviour: "
                        + concurrentAppendHandlingBehavior);
        }
        return menuText;
    }

    /**
     * NONE maps to "not encrypted"; the two AES profiles map to labels naming the key size.
     */
    public static String convertEncriptionProfileToMenuText(VolumeEncryptionPolicy.Profile encryptionProfile) {
        final String menuText;
        switch (encryptionProfile) {
            case NONE:
                menuText = MESSAGES.notEncrypted();
                break;
            case SYSTEM_AES_128:
                menuText = MESSAGES.aes128();
                break;
            case SYSTEM_AES_256:
                menuText = MESSAGES.aes256();
                break;
            default:
                throw new IllegalStateException("Unknown volume encryption profile: " + encryptionProfile);
        }
        return menuText;
    }

    /**
     * EC and REPLICATION share the ec and replication messages with convertRedundancyToText, so
     * both menus show the same wording.
     */
    public static String convertTargetRedundancyToText(FileRecodePolicy.TargetRedundancy redundancy) {
        final String menuText;
        switch (redundancy) {
            case DO_NOT_RECODE:
                menuText = MESSAGES.doNotRecode();
                break;
            case EC:
                menuText = MESSAGES.ec();
                break;
            case REPLICATION:
                menuText = MESSAGES.replication();
                break;
            default:
                throw new IllegalStateException("Unknown target redundancy: " + redundancy);
        }
        return menuText;
    }

    /**
     * AUTO_WRITE_SEQUENTIAL is shown as "Automatic" with default messages.
     */
    public static String convertRedundancyToText(FileRedundancyPolicy.Redundancy redundancy) {
        final String menuText;
        switch (redundancy) {
            case AUTO_WRITE_SEQUENTIAL:
                menuText = MESSAGES.autoWriteSequential();
                break;
            case EC:
                menuText = MESSAGES.ec();
                break;
            case REPLICATION:
                menuText = MESSAGES.replication();
                break;
            default:
                throw new IllegalStateException("Unknown redundancy: " + redundancy);
        }
        return menuText;
    }

    /**
     * Although declared after the methods that use it, this static final field is set during class
     * initialization, which completes before any static method body here runs.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Returns the policy name with every character outside A-Za-z0-9_- replaced by an underscore.
     */
    public static String convertToValidPolicyName(String policyName) {
        // Each disallowed character is replaced on its own, so "my policy.v2" becomes
        // "my_policy_v2" and two spaces become two underscores. A null name throws
        // NullPointerException from the replaceAll call.
        policyName = policyName.replaceAll("[^A-Za-z0-9_-]", "_");
        return policyName;
    }

    /**
     * Only FILE_PREFETCH takes its title from FilePrefetchPolicyWidget's messages; every other
     * constant derives its text from its own enum name.
     */
    public static String convertPolicyNameToHumanReadable(PolicyName policyName) {
        switch (policyName) {
        case FILE_PREFETCH:
            return FilePrefetchPolicyWidget.MESSAGES.policyTitle();
            default:
                // The lowercased constant name goes through Tools.replaceUnderscoresBySpace and
                // then Tools.capitalizeFirstLetter, in that order.
                return Tools.capitalizeFirstLetter(Tools.replaceUnderscoresBySpace(
                        policyName.name().toLowerCase()));
        }
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("contains")
        String containsToHuman();

        @DefaultMessage("starts with")
        String startsWithToHuman();

        @DefaultMessage("ends with")
        String endsWithToHuman();

        @DefaultMessage("matches extension")
        String extensionMatchesToHuman();

        @DefaultMessage("matches regexp")
        String regexMatchesToHuman();

        @DefaultMessage("name matches regexp")
        String nameRegexToHuman();

        @DefaultMessage("label matches regexp")
        String labelRegexToHuman();

        @DefaultMessage("uuid equals")
        String uuidToHuman();

        @DefaultMessage("match all of")
        String allOf();
        
        @DefaultMessage("match any of")
        String anyOf();
        
        @DefaultMessage("block level")
        String blockLevel();
        
        @DefaultMessage("object level")
        String objectLevel();
        
        @DefaultMessage("flush on close")
        String pgCacheFlush();
        @DefaultMessage("keep after close (local caching)")
        String pgCacheKeep();
        @DefaultMessage("use heuristic")
        String pgCacheHeuristic();
        @DefaultMessage("disable page cache")
        String pgDisablePagecache();
        
        @DefaultMessage("forever")
        String retryForever();
        @DefaultMessage("forever unless full")
        String retryForeverUnlessFull();
        @DefaultMessage("interactive")
        String retryInteractive();
        @DefaultMessage("never")
        String retryNever();
        
        
        /**
         * Also used for the concurrent-append IO_ERROR item, despite the description naming only
         * lost lock behavior.
         */
        @DefaultMessage("io error")
        @Description("Label for lost lock behavior item")
        String ioError();

        @DefaultMessage("block io")
        @Description("Label for lost lock behavior item")
        String blockIo();

        @DefaultMessage("kill application")
        @Description("Label for lost lock behavior item")
        String killApplication();

        /**
         * The blocking and non-blocking pairs differ only in the clause after the comma, which
         * tells the user whether a lock that cannot be taken fails or waits.
         */
        @DefaultMessage("lock entire file, fail if not possible")
        @Description("Label for non blocking mode")
        String fileNonBlocking();

        @DefaultMessage("lock individual block, fail if not possible")
        @Description("Label for non blocking mode")
        String ioNonBlocking();

        @DefaultMessage("off")
        @Description("Label for no locking")
        String noLocking();

        @DefaultMessage("lock entire file, block if not possbile")
        @Description("Label for blocking")
        String fileBlocking();

        @DefaultMessage("lock individual block, block if not possible")
        @Description("Label for blocking")
        String ioBlocking();
        
        @DefaultMessage("disable")
        String disableAlways();
        @DefaultMessage("disable for o_direct")
        String disableForOdirect();
        @DefaultMessage("enable")
        String enableAlways();
        
        @DefaultMessage("allow read-modify-write")
        String allowReadModifyWrite();
        
        @DefaultMessage("not encrypted")
        String notEncrypted();
        @DefaultMessage("encrypted: system-managed keys with AES-XTS-128")
        String aes128();
        @DefaultMessage("encrypted: system-managed keys with AES-XTS-256")
        String aes256();
        
        /**
         * These three labels serve both redundancy converters, and doNotRecode below serves only
         * the recode converter.
         */
        @DefaultMessage("Automatic")
        String autoWriteSequential();
        @DefaultMessage("Erasure Coding")
        String ec();
        @DefaultMessage("Replication")
        String replication();
        
        @DefaultMessage("Do not recode")
        String doNotRecode();
    }
}
