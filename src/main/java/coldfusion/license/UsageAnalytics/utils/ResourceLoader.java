package coldfusion.license.UsageAnalytics.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import coldfusion.log.CFLogs;

/** Reads back the chunks UsageLogUploader wrote, quoted and escaped as they are stored. */
public class ResourceLoader {
  //the chunks of every entry whose version starts with `version` ("" for all), in order; none when there is no jar
  public String[] readChunks(String version, String jarPath) {
    List<String> chunks = new ArrayList<>();
    if (!new File(jarPath).exists()) return new String[0];
    try (JarFile jar = new JarFile(jarPath)) {
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (!entry.getName().startsWith(UsageLogUploader.ENTRY_PREFIX + version)) continue;
        BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) chunks.add(line);
      }
    } catch (IOException e) {
      CFLogs.LICENSINGDATA_LOG.error(e);
    }
    return chunks.toArray(new String[0]);
  }
}
