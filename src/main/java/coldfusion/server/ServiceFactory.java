package coldfusion.server;

/** Where the server registers its services for this module to find. */
public class ServiceFactory {
  private static LicenseService licenseService = null;

  public static LicenseService getLicenseService() {
    return licenseService;
  }

  public static void setLicenseService(LicenseService service) {
    licenseService = service;
  }
}
