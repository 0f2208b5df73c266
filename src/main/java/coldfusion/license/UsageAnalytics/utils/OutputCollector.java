/*
 * Reads a stream to its end into one string, so a process's output pipe keeps draining.
 */
package coldfusion.license.UsageAnalytics.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** Drains a process's output stream; run it on its own thread. */
public class OutputCollector implements Runnable {
  private final InputStream stream;
  /**
   * Set once, when run ends; the field is not volatile, so another thread should read it only
   * after that thread has finished.
   */
  private String output = "";

  public OutputCollector(InputStream stream) {
    this.stream = stream;
  }

  @Override
  public void run() {
    try {
      this.output = new String(this.stream.readAllBytes(), Charset.defaultCharset());
    } catch (IOException e) {
      // A read failure yields empty text, not partial output.
      this.output = "";
    }
  }

  public String getOutput() {
    return this.output;
  }
}
