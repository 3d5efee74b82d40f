/*
 * Starts a proposal for a cell as a message to the handle's stage, so that the stage begins
 * proposing on the flease thread with the given acceptors.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ExecutionContext;

import java.util.List;

class StartProposalTask extends FleaseMessage {
    final ByteString cellId;
    final List acceptors;
    final FleaseHandle owner;
    final ExecutionContext context;

    StartProposalTask(FleaseHandle owner, ByteString cellId, List acceptors) {
        super(owner.stage);
        this.owner = owner;
        this.cellId = cellId;
        this.acceptors = acceptors;
        // The caller's context goes with the proposal, so its trace shows the lease operation.
        this.context = ExecutionContext.current();
    }

    @Override
    public void handle(FleaseStage stage) {
        // The context passed is the one captured in the constructor on the caller's thread, not
        // the flease thread's current one.
        stage.startProposal(cellId, acceptors, context);
    }
}
