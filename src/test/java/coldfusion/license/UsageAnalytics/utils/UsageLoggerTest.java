/*
 * Tests that UsageLogger stores each recorded status as a numbered JSON entry in
 * lib/cfusion-ua.jar under the root, and that a logger created after a restart continues the
 * numbering from the jar.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.lang.reflect.Field;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsageLoggerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Rebuilds the log text: the chunks of every ua/ entry, each with its surrounding quotes
   * stripped and Java escapes undone, are joined and then split on the platform line separator.
   */
  private static String[] entries(String jarPath) {
    StringBuilder log = new StringBuilder();
    for (String chunk : new ResourceLoader().readChunks("", jarPath)) {
      log.append(StringEscapeUtils.unescapeJava(chunk.substring(1, chunk.length() - 1)));
    }
    return log.toString().split(System.lineSeparator());
  }

  @Test
  public void recordsNumberedEntriesIntoTheJarAndGoesOnFromItAtTheNextStart() throws Exception {
    String root = folder.newFolder("cfusion").getPath();
    String jarPath = root + File.separator + "lib" + File.separator + "cfusion-ua.jar";
    ObjectMapper mapper = new ObjectMapper();

    // The quotes and the non-ASCII character check that escaping survives a round trip through the
    // jar.
    UsageLogger.getInstance(root, true).recordUsage("started \"quoted\" \u00fc");
    UsageLogger.getInstance(root, true).recordUsage("running");
    assertEquals(2, entries(jarPath).length);

    //the next start: the logger is one per JVM, so drop it as a server restart would
    Field instance = UsageLogger.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    UsageLogger.getInstance(root, true).recordUsage("stopped");

    String[] lines = entries(jarPath);
    assertEquals(3, lines.length);
    for (int i = 0; i < 3; i++) {
      JsonNode entry = mapper.readTree(lines[i]);
      // The numbers run 1, 2, 3 across the restart, so the new logger took up the count from the
      // jar instead of starting again at 1.
      assertEquals(i + 1, entry.get("no").asLong());
      assertEquals(new String[] {"started \"quoted\" \u00fc", "running", "stopped"}[i], entry.get("status").asText());
    }
  }
}
