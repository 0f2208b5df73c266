package coldfusion.license.UsageAnalytics;

import coldfusion.license.UsageAnalytics.utils.GraceTimer;
import coldfusion.log.CFLogs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The grace marker, kept in the lib folder beside the usage jar; it holds the grace period's expiry in epoch millis. */
public class UsageMarkerFiles {
  private static final String GRACE_MARKER = "cfusion-ua.grace";

  public static void startGracePeriod(String basePath, long expiryMillis) {
    Path marker = Paths.get(basePath, GRACE_MARKER);
    try {
      if (Files.exists(marker)) {
        //the first refusal's expiry stands: later refusals do not prolong the grace
        expiryMillis = Long.parseLong(Files.readString(marker).trim());
      } else {
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, Long.toString(expiryMillis));
      }
    } catch (IOException | NumberFormatException e) {
      CFLogs.LICENSINGDATA_LOG.error(e);
    }
    GraceTimer.schedule(expiryMillis);
  }

  public static boolean hasGraceMarker(String basePath) {
    return new File(basePath, GRACE_MARKER).exists();
  }

  public static void clearGraceMarker(String basePath) {
    new File(basePath, GRACE_MARKER).delete();
    GraceTimer timer = GraceTimer.schedule(0); //the scheduled timer, if any: no expiry schedules none
    if (timer != null) timer.reset();
  }

  public static boolean isGracePeriodActive() {
    return GraceTimer.isScheduled();
  }
}
