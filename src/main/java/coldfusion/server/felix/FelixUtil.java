/*
 * Reads the updater's proxy settings from lib/updates.properties under a given root into a map,
 * keeping only values a caller can use; a missing or unreadable file yields an empty map, never
 * null.
 */
package coldfusion.server.felix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FelixUtil {
  /**
   * The updater's proxy settings, from lib/updates.properties under the root:
   * hostname, port (an Integer), username, password; only those that are set.
   */
  public static Map getUpdatesSettings(String root) {
    Map<String, Object> settings = new HashMap<>();
    File file = new File(root, "lib" + File.separator + "updates.properties");
    if (!file.exists()) return settings;
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    } catch (IOException e) {
      // A failed read returns the still-empty map, so a half-loaded file never yields partial
      // settings.
      return settings;
    }
    for (String key : props.stringPropertyNames()) {
      String value = props.getProperty(key).trim();
      // Values are trimmed first; for example "port= 8080 " becomes Integer 8080, while
      // "port=abc", a six-digit port or "hostname=" is left out.
      if (value.isEmpty() || (key.equals("port") && !value.matches("\\d{1,5}"))) continue;
      settings.put(key, key.equals("port") ? Integer.valueOf(value) : value);
    }
    return settings;
  }
}
