package coldfusion.license.UsageAnalytics.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Keeps the usage log in a jar: entry "ua/<version>" holds one chunk a line,
 * each as a quoted, Java-escaped string literal. ResourceLoader reads them back.
 */
public class UsageLogUploader {
  static final String ENTRY_PREFIX = "ua/";

  public static void writeChunks(long version, String[] chunks, String dir, String jarPath) throws IOException {
    new File(dir).mkdirs();
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarPath))) {
      jar.putNextEntry(new JarEntry(ENTRY_PREFIX + version));
      Writer writer = new OutputStreamWriter(jar, StandardCharsets.UTF_8);
      for (String chunk : chunks) {
        writer.write("\"" + StringEscapeUtils.escapeJava(chunk) + "\"\n");
      }
      writer.flush();
      jar.closeEntry();
    }
  }
}
