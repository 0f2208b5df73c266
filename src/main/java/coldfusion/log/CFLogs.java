package coldfusion.log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The server's log files; this module writes to the licensing data log only. */
public class CFLogs {
  public static final Log LICENSINGDATA_LOG = new Log("coldfusion.licensingdata");

  /** A log on java.util.logging that takes texts, exceptions and streams (whose text it reads). */
  public static class Log {
    private final Logger logger;

    Log(String name) {
      this.logger = Logger.getLogger(name);
    }

    public void debug(Object message) {
      log(Level.FINE, message);
    }

    public void info(Object message) {
      log(Level.INFO, message);
    }

    public void error(Object message) {
      log(Level.SEVERE, message);
    }

    private void log(Level level, Object message) {
      if (!this.logger.isLoggable(level)) return;
      if (message instanceof Throwable) {
        this.logger.log(level, message.toString(), (Throwable) message);
      } else if (message instanceof InputStream) {
        try {
          this.logger.log(level, new String(((InputStream) message).readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
          this.logger.log(level, e.toString(), e);
        }
      } else {
        this.logger.log(level, String.valueOf(message));
      }
    }
  }
}
