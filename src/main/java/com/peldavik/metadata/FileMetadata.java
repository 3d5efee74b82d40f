/*
 * Holds a file's dynamic metadata as an overlay: an optional stored DynamicFileMetadata record
 * that is never replaced, plus local changes in fields that start unset. Each getter returns the
 * local value when one is set, then the stored one, then a default. buildMetadata merges both into
 * a new record, and the cleared flags keep stored values from coming back. The layout is kept
 * twice, as fileLayout and as layoutHolder for device queries, and each layout setter replaces
 * both. replaceRemoteFileStub switches the object into a minimal mode in which no layout is
 * reported or written, only a minimal layout version.
 */
package com.peldavik.metadata;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.LongValueParser;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.LongValueParser.ContainsAny;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata.FileState;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub.MaterializerCommand;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub.MaterializerCommand.FetchMode;

import java.util.Map;
import java.util.Set;

/**
 * Keeps track of a file's metadata in memory.
 * 
 */
public class FileMetadata {
	private final long fileId;
	/**
	 * The record this object was loaded from, or null for a file that has none; the fallback for
	 * the getters.
	 */
	private final MRCDATAMODEL.DynamicFileMetadata storedMetadata;
	/**
	 * Local layout that overrides the stored one; null means fall back to the stored layout.
	 */
	private MRCDATAMODEL.FileLayout fileLayout;
	/**
	 * Set only by replaceRemoteFileStub: getFileLayout then returns null, and buildMetadata writes
	 * only the stub, the state and the minimal layout version.
	 */
	private boolean minimalLayoutOnly;
	private long minimalFileLayoutVersion;
	private MRCDATAMODEL.RemoteFileStub remoteFileStub;
	/**
	 * Makes buildMetadata and isEffectivelyEmpty leave out a stored stub; getRemoteFileStub does
	 * not consult it.
	 */
	private boolean remoteFileStubCleared;
	private MRCDATAMODEL.DynamicFileMetadata.FileState localFileState;
	/**
	 * Makes buildMetadata leave out a stored local state.
	 */
	private boolean localFileStateCleared;
	/**
	 * Wraps the current layout for device lookups; rebuilt whenever the layout is set or dropped.
	 */
	private FileLayoutMetadata layoutHolder;
	/**
	 * Zero means not set locally, and buildMetadata then keeps the stored value; the same holds
	 * for the repair and conversion timestamps below.
	 */
	private long lastScrubTimestampS;
	private long repairedFromMinorityTimestampS;

	/**
	 * Null means not set locally; boxed so that a local false can still override a stored true.
	 */
	private Boolean restoredEcFile;
	/**
	 * Null means no local change, so hasEcVersion and getEcVersion fall back to the stored
	 * version.
	 */
	private Integer ecVersion;

	private long convertedEncryptedEcBlocksOfZeroesTimestampsMs;

	static final LongValueParser.ContainsAny containsAnyParser = new LongValueParser.ContainsAny(
			1, 1, 3, 2);

	/**
	 * Repair time reported and written when the stored record carries only the obsolete
	 * repaired-from-minority flag and no timestamp.
	 */
	private static final long OBSOLETE_REPAIR_TIMESTAMP_S = 1711922400L;

	/**
	 * Returned by getRepairedFromMinorityTimestampS when no repair is recorded.
	 */
	private static final long UNSET_VALUE = -1L;

	private static final String DEFAULT_FAILURE_DOMAIN_NAME = "DISK";

	/**
	 * No stored record and no layout: the holder wraps null, and getters return their defaults,
	 * such as ONLINE and layout version 0.
	 */
	public FileMetadata(long fileId) {
		this.fileId = fileId;
		storedMetadata = null;
		layoutHolder = new FileLayoutMetadata(null);
	}

	/**
	 * The initial layout counts as a local change, so hasPendingChanges is true and buildMetadata
	 * writes it.
	 */
	public FileMetadata(long fileId, MRCDATAMODEL.FileLayout initialLayout) {
		this.fileId = fileId;
		this.fileLayout = initialLayout;
		storedMetadata = null;
		layoutHolder = new FileLayoutMetadata(fileLayout);
	}

	/**
	 * Protobuf getters return the default instance for an unset message, so a stored record
	 * without a layout gives the holder an empty layout rather than null.
	 */
	public FileMetadata(long fileId, MRCDATAMODEL.DynamicFileMetadata storedMetadata) {
		this.fileId = fileId;
		this.storedMetadata = storedMetadata;
		layoutHolder = new FileLayoutMetadata(storedMetadata == null ? null : storedMetadata.getFileLayout());
	}

	/**
	 * The new file exists only as a remote stub: version 0 stamped with the current time, state
	 * OFFLINE, and no layout.
	 */
	public static FileMetadata createOfflineFile(int volumeConnectionId,
			long externalFileId, long externalFileSize) {
		final FileMetadata f = new FileMetadata(externalFileId);
		f.setRemoteFileStub(buildRemoteFileStub(volumeConnectionId, externalFileId,
				externalFileSize, null));
		f.setLocalFileState(MRCDATAMODEL.DynamicFileMetadata.FileState.OFFLINE);
		return f;
	}

	/**
	 * Create a new remote file stub.
	 * 
	 * @param volumeConnectionId
	 *            id of volume connection, must be positive
	 * @param oldOfflineFileStub
	 *            existing stub in which case the version is incremented
	 *            automatically and the creation timestamp is kept
	 * @return newly created remote file stub
	 */
	private static MRCDATAMODEL.RemoteFileStub buildRemoteFileStub(
			int volumeConnectionId, long externalFileId,
			long externalFileSize, MRCDATAMODEL.RemoteFileStub oldOfflineFileStub) {
		assert volumeConnectionId > 0;
		final MRCDATAMODEL.RemoteFileStub.Builder result = MRCDATAMODEL.RemoteFileStub
				.newBuilder();
		result.setVolumeConnectionId(volumeConnectionId);
		result.setExternalFileId(externalFileId);
		// Replacing a stub keeps its creation time and counts the version up, e.g. an old stub at
		// version 3 yields version 4; a first stub starts at 0.
		if (oldOfflineFileStub != null) {
			result.setStubVersion(oldOfflineFileStub.getStubVersion() + 1);
			result.setStubCreationTimestampMs(oldOfflineFileStub
					.getStubCreationTimestampMs());
		} else {
			result.setStubVersion(0);
			result.setStubCreationTimestampMs(Clock.currentTimeMillis());
		}
		// Every stub built here asks the materializer to fetch the data now and remove the stub.
		result.setMaterializerCommand(MRCDATAMODEL.RemoteFileStub.MaterializerCommand
				.newBuilder().setFetchOrder(
						MRCDATAMODEL.RemoteFileStub.MaterializerCommand.FetchMode.FETCH_NOW_AND_REMOVE_STUB));
		result.setExternalFileSize(externalFileSize);
		return result.build();
	}

	/**
	 * A positive local value wins, then a positive stored one, else 1; e.g. after
	 * replaceRemoteFileStub on a file at layout version 5 this returns 6.
	 */
	public long getMinimalFileLayoutVersion() {
		if (minimalFileLayoutVersion > 0) {
			return minimalFileLayoutVersion;
		} else if (storedMetadata != null && storedMetadata.getMinimalFileLayoutVersion() > 0) {
			return storedMetadata.getMinimalFileLayoutVersion();
		} else {
			return 1;
		}
	}

	/**
	 * In minimal mode the layout is hidden even when the stored record has one.
	 */
	public MRCDATAMODEL.FileLayout getFileLayout() {
		if (minimalLayoutOnly) {
			return null;
		}
		return fileLayout != null ? fileLayout
				: storedMetadata != null && storedMetadata.hasFileLayout() ? storedMetadata.getFileLayout() : null;
	}

	/**
	 * Unlike replaceRemoteFileStub this keeps the layout; the current stub, local or stored, is
	 * passed in so the new one continues its version and creation time.
	 */
	public void replaceRemoteFileStubOffline(int volumeConnectionId,
			long externalFileId, long externalFileSize) {
		setRemoteFileStub(buildRemoteFileStub(volumeConnectionId, externalFileId,
				externalFileSize, getRemoteFileStub()));
		setLocalFileState(MRCDATAMODEL.DynamicFileMetadata.FileState.OFFLINE);
	}

	/**
	 * A stored record may list several stubs; only the first is used.
	 */
	public MRCDATAMODEL.RemoteFileStub getRemoteFileStub() {
		return remoteFileStub != null ? remoteFileStub
				: storedMetadata != null && storedMetadata.getRemoteFileStubCount() != 0 ? storedMetadata
						.getRemoteFileStub(0) : null;
	}

	/**
	 * Without a stored record the file counts as ONLINE; the cleared flag is not consulted here.
	 */
	public MRCDATAMODEL.DynamicFileMetadata.FileState getLocalFileState() {
		return localFileState != null ? localFileState
				: storedMetadata == null ? MRCDATAMODEL.DynamicFileMetadata.FileState.ONLINE
						: storedMetadata.getLocalFileState();
	}

	
	/**
	 * Callers change the copy and hand it back through setLayoutHolder, so this object's holder
	 * stays untouched until then.
	 */
	public FileLayoutMetadata copyLayoutHolder() {
		return this.layoutHolder.copy();
	}

	public MRCDATAMODEL.FileLayout getFileLayoutFor(DeviceDirectory deviceDirectory) {
		return layoutHolder.getOptimizedFileLayout(fileId, deviceDirectory);
	}

	/**
	 * An unset stored layout is the protobuf default instance, so its version reads as 0.
	 */
	public long getFileLayoutVersion() {
		return fileLayout != null ? fileLayout.getVersion() : storedMetadata == null ? 0
				: storedMetadata.getFileLayout().getVersion();
	}

	/** The version a new layout of this file takes: one above the current layout's. */
	public long getNextLayoutVersion() {
		return getFileLayoutVersion() + 1;
	}
	
	public Set getLayoutKeys() {
		return layoutHolder.getAllDeviceIds();
	}
	
	public Map getLayoutMap() {
		return layoutHolder.countDeviceReferences();
	}

	/**
	 * The holder's layout becomes the local layout and the holder itself is kept, not copied;
	 * minimalLayoutOnly is left as it is.
	 */
	public void setLayoutHolder(FileLayoutMetadata layoutHolder) {
		assert layoutHolder.getFileLayout() != null;
		this.fileLayout = layoutHolder.getFileLayout();
		this.layoutHolder = layoutHolder;
	}

	public void setFileLayout(MRCDATAMODEL.FileLayout fileLayout) {
		assert fileLayout != null;
		this.fileLayout = fileLayout;
		this.layoutHolder = new FileLayoutMetadata(fileLayout);
	}

	public void setRemoteFileStub(MRCDATAMODEL.RemoteFileStub remoteFileStub) {
		this.remoteFileStub = remoteFileStub;
	}

	/**
	 * The minimal version must be taken before minimalLayoutOnly is set, because getFileLayout
	 * returns null from then on; e.g. a layout at version 7 gives 8, no layout gives 1.
	 */
	public void replaceRemoteFileStub(MRCDATAMODEL.RemoteFileStub remoteFileStub) {
		this.remoteFileStub = remoteFileStub;
		minimalFileLayoutVersion = getFileLayout() == null ? 1 : getFileLayout()
				.getVersion() + 1;
		minimalLayoutOnly = true;
		fileLayout = null;
		layoutHolder = new FileLayoutMetadata(fileLayout);
	}

	/**
	 * The cleared flag keeps buildMetadata from copying the stored stub back.
	 */
	public void clearRemoteFileStub() {
		remoteFileStub = null;
		remoteFileStubCleared = true;
	}

	public void setLocalFileState(
			MRCDATAMODEL.DynamicFileMetadata.FileState localFileState) {
		this.localFileState = localFileState;
	}

	public void clearLocalFileState() {
		this.localFileState = null;
		this.localFileStateCleared = true;
	}

	/**
	 * Reads only the stored record, so a value set through setLastScrubTimestampS shows here only
	 * once a record is rebuilt from buildMetadata.
	 */
	public long getLastScrubTimestampS() {
		return storedMetadata == null ? 0 : storedMetadata.getLastScrubTimestampS();
	}

	public void setLastScrubTimestampS(final long lastScrubTimestampS) {
		this.lastScrubTimestampS = lastScrubTimestampS;
	}

	/**
	 * E.g. a stored timestamp of 0 with the obsolete flag set gives OBSOLETE_REPAIR_TIMESTAMP_S;
	 * neither gives -1.
	 */
	public long getRepairedFromMinorityTimestampS() {
		if (storedMetadata == null)
			return UNSET_VALUE;
		if(storedMetadata.getRepairedFromMinorityTimestampS() > 0) {
			return storedMetadata.getRepairedFromMinorityTimestampS();
		}
		if (storedMetadata.getOBSOLETERepairedFromMinority()) {
			return OBSOLETE_REPAIR_TIMESTAMP_S;
		}
		return UNSET_VALUE;
	}

	public void setRepairedFromMinorityTimestampS(final long repairedFromMinorityTimestampS) {
		this.repairedFromMinorityTimestampS = repairedFromMinorityTimestampS;
	}

	public void setRestoredEcFile(final boolean restoredEcFile) {
		// the flag is set to the given value
		this.restoredEcFile = restoredEcFile;
	}

	/**
	 * Compares with the effective version, so setting the stored value again, e.g. 2 when the
	 * record holds 2, returns false and leaves ecVersion null, adding no pending change.
	 */
	public boolean setEcVersion(int ecVersion) {
		assert ecVersion >= 0;
		if (ecVersion == getEcVersion()) {
			return false;
		}

		this.ecVersion = ecVersion;
		return true;
	}

	/**
	 * A local version counts even when 0; a stored one only when positive.
	 */
	public boolean hasEcVersion() {
		return (ecVersion != null
				|| (storedMetadata != null && storedMetadata.getEcVersion() > 0));
	}

	/**
	 * Returns 0 if no EC version is set, so check hasEcVersion() first.
	 */
	public int getEcVersion() {
		return (ecVersion == null)
				? (storedMetadata == null) ? 0 : storedMetadata.getEcVersion()
				: ecVersion;
	}

	public GLOBALCONFIGURATION.FailureDomainType getFailureDomainType() {
		return layoutHolder.getFileFailureDomainSpread();
	}

	/**
	 * No failure domain is reported without a visible layout, which includes minimal mode.
	 */
	public String getFailureDomainName() {
		// do not report failure domain if the layout is null
		if (getFileLayout() == null) {
			return null;
		}
		return getFailureDomainType() == null
				? DEFAULT_FAILURE_DOMAIN_NAME
				: getFailureDomainType().name();
	}

	public void stampConvertedEncryptedEcBlocks() {
		convertedEncryptedEcBlocksOfZeroesTimestampsMs = Clock.currentTimeMillis();
	}

	/**
	 * Without a stored record the local field is returned as is, 0 if never stamped.
	 */
	public long getConvertedEncryptedEcBlocksOfZeroesTimestampsMs() {
		if (storedMetadata == null)
			return convertedEncryptedEcBlocksOfZeroesTimestampsMs;
		return convertedEncryptedEcBlocksOfZeroesTimestampsMs > 0 ? convertedEncryptedEcBlocksOfZeroesTimestampsMs
				: storedMetadata.getConvertedEncryptedEcBlocksOfZeroesTimestampsMs();
	}

	/**
	 * Stub and state go into every result, the remaining fields only outside minimal mode, each
	 * local value overriding the stored one.
	 */
	public MRCDATAMODEL.DynamicFileMetadata buildMetadata() {
		final MRCDATAMODEL.DynamicFileMetadata.Builder b = MRCDATAMODEL.DynamicFileMetadata
				.newBuilder();
		// Local stub first; a stored stub is copied only if it was not cleared.
		if (remoteFileStub != null || (!remoteFileStubCleared && storedMetadata != null
				&& storedMetadata.getRemoteFileStubCount() > 0)) {
			b.addRemoteFileStub(remoteFileStub == null ? storedMetadata.getRemoteFileStub(0)
					: remoteFileStub);
		}
		// A local state wins; a stored one is copied only if present and not cleared.
		if (localFileState != null) {
			b.setLocalFileState(localFileState);
		} else if (storedMetadata != null && storedMetadata.hasLocalFileState() && !localFileStateCleared) {
			b.setLocalFileState(storedMetadata.getLocalFileState());
		}

		// return either a minimal copy or the whole object, never a mix
		if (minimalLayoutOnly) {
			assert minimalFileLayoutVersion > 0;
			b.setMinimalFileLayoutVersion(minimalFileLayoutVersion);
		} else {
			assert !minimalLayoutOnly;
			if (fileLayout != null || (storedMetadata != null && storedMetadata.hasFileLayout()))
				b.setFileLayout(fileLayout != null ? fileLayout : storedMetadata
						.getFileLayout());
			// E.g. local 0 and stored 1200 writes 1200; local 1500 writes 1500.
			if (lastScrubTimestampS > 0
					|| (storedMetadata != null && storedMetadata.getLastScrubTimestampS() > 0)) {
				b.setLastScrubTimestampS(lastScrubTimestampS > 0 ? lastScrubTimestampS
						: storedMetadata.getLastScrubTimestampS());
			}
			if (repairedFromMinorityTimestampS > 0
					|| (storedMetadata != null && storedMetadata.getRepairedFromMinorityTimestampS() > 0)) {
				b.setRepairedFromMinorityTimestampS(repairedFromMinorityTimestampS > 0 ? repairedFromMinorityTimestampS
						: storedMetadata.getRepairedFromMinorityTimestampS());
			} else if (storedMetadata != null && storedMetadata.getOBSOLETERepairedFromMinority()) {
				b.setRepairedFromMinorityTimestampS(OBSOLETE_REPAIR_TIMESTAMP_S);
			}
			// Either of the two stored restore flags yields true; a local value, even false,
			// overrides both.
			if(restoredEcFile != null) {
				b.setRestoredEcFile(restoredEcFile);
			} else if (storedMetadata != null && (storedMetadata.getRestoredEcFile() || storedMetadata.getRestoredEcFile30Pre())) {
				b.setRestoredEcFile(true);
			}

			if (hasEcVersion()) {
				b.setEcVersion(getEcVersion());
			}

			if (getConvertedEncryptedEcBlocksOfZeroesTimestampsMs() > 0) {
				b.setConvertedEncryptedEcBlocksOfZeroesTimestampsMs(getConvertedEncryptedEcBlocksOfZeroesTimestampsMs());
			}
		}
		return b.build();
	}

	/**
	 * Only the stored record, local layout and local stub count; an object holding just a local
	 * state or timestamps is still empty.
	 */
	public boolean isEmpty() {
		return storedMetadata == null && fileLayout == null && remoteFileStub == null ;
	}

	/**
	 * Also empty when the stored record has no layout, scrub or repair timestamp and restore flag,
	 * and either no stub or a cleared one.
	 */
	public boolean isEffectivelyEmpty() {
		return isEmpty() || (storedMetadata != null && (!storedMetadata.hasFileLayout()) && (!storedMetadata.hasLastScrubTimestampS())
				&& (!storedMetadata.hasRepairedFromMinorityTimestampS()) && (!storedMetadata.hasRestoredEcFile())
				&& (storedMetadata.getRemoteFileStubCount() == 0
				|| (storedMetadata.getRemoteFileStubCount() > 0 && remoteFileStubCleared)));
	}

	/**
	 * A local or cleared file state is not among the fields counted here.
	 */
	public boolean hasPendingChanges() {
		return fileLayout != null || lastScrubTimestampS > 0
				|| repairedFromMinorityTimestampS > 0
				|| convertedEncryptedEcBlocksOfZeroesTimestampsMs > 0 || restoredEcFile != null
				|| ecVersion != null || remoteFileStub != null
				|| remoteFileStubCleared || minimalLayoutOnly;
	}

	public long getFileId() {
		return fileId;
	}

	public String toString() {
		return buildMetadata().toString();
	}

	/**
	 * The copy holds the merged record as its stored record and has no local changes; in minimal
	 * mode it carries the minimal version and no layout.
	 */
	public FileMetadata copyFileMetadata() {
		return new FileMetadata(fileId, this.buildMetadata());
	}

	/**
	 * Wraps the given set, raw as passed, in SetCursorOptions.
	 */
	public static CursorOptions createFromSet(Set byteStrings) {
		return new SetCursorOptions(byteStrings);
	}

	public Object clone() {
		return this.copyFileMetadata();
	}
}
