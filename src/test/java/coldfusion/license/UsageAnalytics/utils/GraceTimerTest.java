/*
 * Tests the grace period through UsageMarkerFiles and GraceTimer, with a temporary folder as the
 * lib folder and a recording LicenseService registered in ServiceFactory. One test waits out a
 * short expiry and checks the calls made on the service; the other checks that a second refusal
 * keeps the marker's first expiry, and that clearing removes both marker and timer.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.license.UsageAnalytics.UsageMarkerFiles;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraceTimerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void atExpiryTheLicenseServiceReappliesItsKeyWithAfterGraceValidation() throws Exception {
    // A copy-on-write list, because the timer appends from its own thread while the test thread
    // reads the size.
    List<String> calls = new CopyOnWriteArrayList<>();
    ServiceFactory.setLicenseService(new LicenseService() {
      public String getLicenseKey() {
        return "the-key";
      }
      public void setLicenseKey(String key) {
        calls.add("setLicenseKey(" + key + ")");
      }
      public void setAfterGraceValidation(boolean value) {
        calls.add("setAfterGraceValidation(" + value + ")");
      }
    });
    UsageMarkerFiles.startGracePeriod(folder.getRoot().getPath(), Instant.now().toEpochMilli() + 200);
    // Expiry is 200 ms ahead; this polls at most 50 times at 100 ms, about five seconds, and stops
    // once three calls are in.
    for (int i = 0; i < 50 && calls.size() < 3; i++) Thread.sleep(100);

    // Validation is switched off, the key from getLicenseKey is set again, then validation is
    // switched on.
    assertEquals(List.of("setAfterGraceValidation(false)", "setLicenseKey(the-key)", "setAfterGraceValidation(true)"), calls);
    assertFalse(GraceTimer.isScheduled());
  }

  @Test
  public void laterRefusalsKeepTheFirstExpiryAndClearingEndsTheGrace() throws Exception {
    String lib = folder.getRoot().getPath();
    long first = Instant.now().toEpochMilli() + 60_000;
    UsageMarkerFiles.startGracePeriod(lib, first);
    GraceTimer.schedule(0).reset(); //as after a restart: the marker is still there, the timer is not
    // The marker already exists, so its stored value, first, is read and scheduled instead of
    // first + 60000.
    UsageMarkerFiles.startGracePeriod(lib, first + 60_000);
    // schedule(0) hands back the scheduled timer without scheduling anew.
    assertEquals(first, GraceTimer.schedule(0).getExpiryTime());

    UsageMarkerFiles.clearGraceMarker(lib);
    assertFalse(UsageMarkerFiles.hasGraceMarker(lib));
    assertFalse(UsageMarkerFiles.isGracePeriodActive());
  }
}
