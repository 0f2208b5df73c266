package coldfusion.server;

/** The server's licence service; the server implements it and registers it in ServiceFactory. */
public interface LicenseService {
  String getLicenseKey();

  void setLicenseKey(String key);

  /**
   * GraceTimer sets this true at grace expiry, after re-applying the key.
   */
  void setAfterGraceValidation(boolean afterGraceValidation);
}
