/*
 * Detects a Docker container by the /.dockerenv marker or a "docker" entry in the cgroup listing
 * of process 1.
 */
package coldfusion.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class SystemInfo {
  public static boolean isRunningInsideDocker() {
    if (Files.exists(Path.of("/.dockerenv"))) return true;
    try {
      return Files.readString(Path.of("/proc/1/cgroup")).contains("docker");
    } catch (IOException e) {
      // A missing or unreadable cgroup file, as on a host without /proc, counts as not in Docker.
      return false;
    }
  }
}
