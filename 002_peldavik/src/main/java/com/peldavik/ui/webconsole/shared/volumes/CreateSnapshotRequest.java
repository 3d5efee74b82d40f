package com.peldavik.ui.webconsole.shared.volumes;

// WIP web14
public class CreateSnapshotRequest {
}
