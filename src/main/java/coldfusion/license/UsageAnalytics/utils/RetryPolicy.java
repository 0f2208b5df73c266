package coldfusion.license.UsageAnalytics.utils;

/** A request is tried once and then up to `retries` more times, `delayMillis` apart. */
public class RetryPolicy {
  private final int retries;
  private final long delayMillis;
  private int tries = 0;

  public RetryPolicy(int retries, long delayMillis) {
    this.retries = retries;
    this.delayMillis = delayMillis;
  }

  public boolean shouldRetry() {
    return this.tries <= this.retries;
  }

  //counts a failed try, and waits before the next one if one remains
  public void backOff() {
    this.tries++;
    if (!shouldRetry()) return;
    try {
      Thread.sleep(this.delayMillis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
