package com.peldavik.metadata.layout;

/**
 * Used by {@link FilePlacement#chooseReplica(Iterable, java.util.Collection)} to track the
 * values of the best candidate so far for the weighed criteria.
 *
 */
class CandidateState {

	private final boolean mapreduceOptimized;
	private final boolean hasNewReplicas;

	int bestFileCount;
	int bestSegmentCount;
	int bestFileSecondary;
	int bestSegmentSecondary;
	boolean bestIsPreferred;
	Long bestTimestamp;

	CandidateState(boolean mapreduceOptimized, boolean hasNewReplicas) {
		this.mapreduceOptimized = mapreduceOptimized;
		this.hasNewReplicas = hasNewReplicas;
		// With MR optimization higher counts win, so -1 is beaten by any real count; otherwise
		// MAX_VALUE is beaten by any real count.
		this.bestFileCount = mapreduceOptimized ? -1 : Integer.MAX_VALUE;
		this.bestSegmentCount = mapreduceOptimized ? -1 : Integer.MAX_VALUE;
		this.bestFileSecondary = Integer.MAX_VALUE;
		this.bestSegmentSecondary = Integer.MAX_VALUE;
		// MAX_VALUE is non-null, so the first candidate replaces it unless it is itself the
		// maximum timestamp.
		this.bestTimestamp = Long.MAX_VALUE;
	}

	/**
	 * All criteria have reached their optimum, so no further candidate can be better.
	 */
	boolean isOptimal() {
		// With MR optimization, the file host count must be positive because more colocation is
		// preferred there.
		return bestFileSecondary == 0 && bestSegmentSecondary == 0
				&& (mapreduceOptimized || bestSegmentCount == 0)
				&& (mapreduceOptimized ? bestFileCount > 0 : bestFileCount == 0)
				&& (!hasNewReplicas || bestIsPreferred) && (bestTimestamp == null);
	}
}
