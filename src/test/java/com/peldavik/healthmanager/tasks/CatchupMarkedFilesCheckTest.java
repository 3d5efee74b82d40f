/*
 * Checks when CatchupMarkedFilesCheck schedules a volume. Proxies stand in for the stats: the
 * marked-files count comes from a field the test changes between calls, and every other statistic
 * is 10. A SystemState holding one volume "v1" is evaluated at times one threshold apart. The
 * check returns non-null only on the evaluation one threshold after the first one that saw marked
 * files.
 */
package com.peldavik.healthmanager.tasks;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.registry.usage.FileCountStats;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.FileStatsRegistry;
import com.peldavik.systemstate.SystemState;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class CatchupMarkedFilesCheckTest {
  /**
   * Read by the stats proxy on every getUsageBytes call, so changing it changes what the next
   * evaluation sees.
   */
  private long markedFiles;

  /** A volume holding files is scheduled past the threshold only while files are marked for catch up. */
  @Test
  void onlyVolumesWithCatchupMarksAreScheduled() {
    // Every method of this proxy answers 10L, whatever it is asked.
    FileCountStats tenOfEach = (FileCountStats) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {FileCountStats.class}, (proxy, method, args) -> 10L);
    // getUsageBytes answers the marked-files field; every other method answers the ten-of-each
    // proxy.
    FileStatsRegistry stats = (FileStatsRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {FileStatsRegistry.class},
        (proxy, method, args) -> method.getName().equals("getUsageBytes") ? markedFiles : tenOfEach);
    // Only the stats and the proto's uuid are given; every other constructor argument is null.
    AbstractVolume volume = new AbstractVolume(null, null, null, stats, null, null, null) {
      @Override
      public FilesystemVolume getProto() {
        return FilesystemVolume.newBuilder().setUuid("v1").build();
      }
    };
    // A system state whose only volume is v1.
    SystemState state = new SystemState(null, null, null, null) {
      @Override
      public Collection<AbstractVolume> getVolumes() {
        return List.of(volume);
      }
    };
    CatchupMarkedFilesCheck check = new CatchupMarkedFilesCheck();
    long now = System.currentTimeMillis();
    // One millisecond past the on-demand threshold.
    long pastThreshold = CatchupMarkedFilesCheck.onDemandThreshold.getInMs() + 1;

    // No marked files, so nothing is scheduled at the start.
    assertNull(check.evaluateVolumes(now, state));
    // Still no marks, so even past the threshold nothing is scheduled.
    assertNull(check.evaluateVolumes(now + pastThreshold, state));

    markedFiles = 2;
    // The first evaluation that sees the marks still returns null.
    assertNull(check.evaluateVolumes(now + pastThreshold, state));
    // One threshold later, with the marks still present, the volume is scheduled.
    assertNotNull(check.evaluateVolumes(now + 2 * pastThreshold, state));
  }
}
