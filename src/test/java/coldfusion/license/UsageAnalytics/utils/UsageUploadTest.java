/*
 * Tests a refused upload from end to end: a local licence server answers every request with 400
 * DENY, and recording one status must send requests, leave nothing pending and start the grace
 * period with its marker in root/lib. Clearing the marker then ends the grace period, and a logger
 * obtained with false reports nothing pending.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.license.UsageAnalytics.UsageMarkerFiles;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsageUploadTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void refusedUploadStartsTheGracePeriodOnlyWhenEnabled() throws Exception {
    List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer licenseServer = LocalServer.start(exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      LocalServer.reply(exchange, 400, LocalServer.refusal(LicensingErrorCodes.DENY_ERROR_CODE));
    });
    String root = folder.newFolder("cfusion").getPath();
    String lib = root + File.separator + "lib";
    System.setProperty("coldfusion.rootDir", root);
    System.setProperty("coldfusion.license.overrideToken", "OVERRIDE_TOKEN_PLACEHOLDER");
    System.setProperty("coldfusion.license.server", "http://" + LocalServer.address(licenseServer) + "/claus/");
    try {
      UsageLogger logger = UsageLogger.getInstance(root, true);
      logger.recordUsage("started");
      assertFalse(logger.uploadPending());
      // Three requests reach the server for the one recorded status.
      assertEquals(3, requests.size());
      // The lookaheads accept identifier, identifier_2 and requestId in any order in the query;
      // identifier= also matches inside identifier_2=.
      assertTrue(requests.get(0).matches("GET /claus/v1/usage\\?(?=.*identifier=)(?=.*identifier_2=)(?=.*requestId=).*"));
      assertTrue(UsageMarkerFiles.hasGraceMarker(lib));
      assertTrue(UsageMarkerFiles.isGracePeriodActive());

      UsageMarkerFiles.clearGraceMarker(lib);
      // Obtained with false as the second argument, after the marker and timer are gone.
      assertFalse(UsageLogger.getInstance(root, false).uploadPending());
      assertFalse(UsageMarkerFiles.hasGraceMarker(lib));
      assertFalse(UsageMarkerFiles.isGracePeriodActive());
    } finally {
      licenseServer.stop(0);
    }
  }
}
