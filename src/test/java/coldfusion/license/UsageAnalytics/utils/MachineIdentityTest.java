/*
 * Checks that LicenseIdentity's identifier equals DigestUtil.hash of the AWS instance id served by
 * a local metadata server, and that the secondary identifier changes with coldfusion.rootDir.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import coldfusion.license.LicenseIdentity;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

public class MachineIdentityTest {
  @Test
  public void identifierIsTheHashedCloudIdAndTheSecondaryOneDependsOnTheInstallFolder() throws Exception {
    String id = "i-0123456789abcdef0";
    HttpServer aws = LocalServer.start(exchange -> {
      boolean isId = exchange.getRequestURI().getPath().equals("/latest/meta-data/instance-id");
      // Only the instance-id path answers; every other path gets 404.
      LocalServer.reply(exchange, isId ? 200 : 404, isId ? id : "");
    });
    System.setProperty("coldfusion.license.metadataHost", LocalServer.address(aws));
    try {
      System.setProperty("coldfusion.rootDir", "/opt/cf-one/cfusion");
      LicenseIdentity identity = new LicenseIdentity();
      assertEquals(DigestUtil.hash(id), identity.getIdentifier());
      String secondary = identity.getSecondaryIdentifier();
      // The same object keeps its cached identifier, so only the root changes here, and the
      // secondary identifier must change with it.
      System.setProperty("coldfusion.rootDir", "/opt/cf-two/cfusion");
      assertNotEquals(secondary, identity.getSecondaryIdentifier());
    } finally {
      aws.stop(0);
    }
  }
}
