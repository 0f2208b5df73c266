/*
 * Gives a fixed-length digest of any string by hashing its UTF-8 bytes.
 */
package coldfusion.license.UsageAnalytics.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class DigestUtil {
  //hex SHA-256 of the text
  public static String hash(String text) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // HexFormat.of() writes lowercase digits, so the 32-byte SHA-256 result always becomes 64
    // characters.
    return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
  }
}
