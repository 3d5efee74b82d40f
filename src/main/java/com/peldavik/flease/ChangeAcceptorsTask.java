/*
 * Carries a request to change a cell's acceptor list through the executor queue; once the stage
 * for the owner key is reached, it passes the cell id and list to that stage's changeAcceptors.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;

import java.util.List;

class ChangeAcceptorsTask extends FleaseMessage {
    final ByteString cellId;
    final List<Membership> acceptors;
    final FleaseHandle owner;

    ChangeAcceptorsTask(FleaseHandle owner, ByteString cellId, List<Membership> acceptors) {
        super(owner.stage);
        this.owner = owner;
        this.cellId = cellId;
        this.acceptors = acceptors;
    }

    @Override
    public void handle(FleaseStage stage) {
        stage.changeAcceptors(cellId, acceptors);
    }
}
