/*
 * The server's part, and no more: this module is a library that a ColdFusion-style server calls.
 * The server registers its licence service, and takes the usage logger for its root folder.
 * Run it as the README says: java -cp "target/classes:target/dependency/*" [settings] examples/UsageExample.java KEY STATUS...
 */
import coldfusion.license.LicenseIdentity;
import coldfusion.license.UsageAnalytics.utils.UsageLogger;
import coldfusion.server.CFService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

public class UsageExample {
  /** The host's part: the server's own licence service, here one that holds the key it is given and prints each call. */
  static class ExampleLicenseService implements LicenseService {
    private String key;

    ExampleLicenseService(String key) {
      this.key = key;
    }

    public String getLicenseKey() {
      System.out.println("licence service: getLicenseKey()");
      return this.key;
    }

    public void setLicenseKey(String key) {
      System.out.println("licence service: setLicenseKey(" + key + ")");
      this.key = key;
    }

    public void setAfterGraceValidation(boolean afterGraceValidation) {
      System.out.println("licence service: setAfterGraceValidation(" + afterGraceValidation + ")");
    }
  }

  public static void main(String[] args) {
    String root = CFService.getRoot();
    ServiceFactory.setLicenseService(new ExampleLicenseService(args[0]));

    LicenseIdentity identity = new LicenseIdentity();
    System.out.println("identifier: " + identity.getIdentifier());
    System.out.println("secondary identifier: " + identity.getSecondaryIdentifier());

    UsageLogger logger = UsageLogger.getInstance(root, true);
    for (int i = 1; i < args.length; i++) logger.recordUsage(args[i]);
    System.out.println("uploadPending: " + logger.uploadPending());
  }
}
