package com.peldavik.common.placement;

import com.peldavik.common.device.DeviceInfo;

import java.util.function.Predicate;

/** Tells which disks may take new data in placement. */
public interface DiskCandidateFilter extends Predicate<DeviceInfo> {
}
