package coldfusion.license.UsageAnalytics.utils;

/** The values the licence server puts in the errorCode of its 400 answers. */
public class LicensingErrorCodes {
  public static final String ABORT_ERROR_CODE = "ABORT";
  public static final String REJECT_ERROR_CODE = "REJECT";
  public static final String DENY_ERROR_CODE = "DENY";
  public static final String RETRY_ERROR_CODE = "RETRY";
  public static final String TRANSIENT_ERROR_CODE = "TRANSIENT";
}
