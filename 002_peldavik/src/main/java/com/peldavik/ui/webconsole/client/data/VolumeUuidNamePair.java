package com.peldavik.ui.webconsole.client.data;

// WIP web14
public class VolumeUuidNamePair {
}
