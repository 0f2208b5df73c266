package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Message texts from the properties bundle named after a class. */
public class RB {
  public static String getString(Class<?> cls, String key, Object... args) {
    String text = ResourceBundle.getBundle(cls.getName()).getString(key);
    return MessageFormat.format(text, args);
  }
}
