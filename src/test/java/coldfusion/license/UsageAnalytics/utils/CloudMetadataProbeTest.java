/*
 * Tests CloudMetadataProbe against a local HTTP server whose host:port goes into the
 * coldfusion.license.metadataHost property. Each handler answers only the exact request one
 * provider expects, with its path and headers, and refuses all else. A pass thus shows the probe
 * sent that request and reported the matching cloud name and instance id. A last test checks that
 * with no server answering no cloud is found.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;

public class CloudMetadataProbeTest {
  private HttpServer server;

  /**
   * The property is set before the probe is created, so the probe sees the new server's port
   * whenever it reads it.
   */
  private CloudMetadataProbe probeAgainst(HttpHandler handler) throws Exception {
    this.server = LocalServer.start(handler);
    System.setProperty("coldfusion.license.metadataHost", LocalServer.address(this.server));
    return new CloudMetadataProbe();
  }

  @After
  public void stop() {
    if (this.server != null) this.server.stop(0);
    // Points the property away from the stopped server's port, so a later test does not reach it.
    System.setProperty("coldfusion.license.metadataHost", "127.0.0.1:9");
  }

  @Test
  public void findsAwsThroughImdsV2Token() throws Exception {
    // A PUT to the token path with the TTL header gets TOKEN, and the instance id is served only
    // when that token comes back in its header.
    CloudMetadataProbe probe = probeAgainst(exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (exchange.getRequestMethod().equals("PUT") && path.equals("/latest/api/token")
          && exchange.getRequestHeaders().containsKey("X-aws-ec2-metadata-token-ttl-seconds")) {
        LocalServer.reply(exchange, 200, "TOKEN");
      } else if (path.equals("/latest/meta-data/instance-id")
          && "TOKEN".equals(exchange.getRequestHeaders().getFirst("X-aws-ec2-metadata-token"))) {
        LocalServer.reply(exchange, 200, "i-0123456789abcdef0");
      } else {
        // Any other request gets 401, so a plain GET for the id without the token fails.
        LocalServer.reply(exchange, 401, "");
      }
    });
    assertTrue(probe.detectCloud());
    assertEquals("AWS", probe.getCloudTypeName());
    assertEquals("i-0123456789abcdef0", probe.getInstanceId());
  }

  @Test
  public void findsAzureVmId() throws Exception {
    String vmId = "6b1f7a2e-3c4d-4e5f-8a9b-0c1d2e3f4a5b";
    CloudMetadataProbe probe = probeAgainst(exchange -> {
      // Only the vmId path with the Metadata: true header succeeds; requests shaped for other
      // providers get 404.
      boolean azure = exchange.getRequestURI().getPath().equals("/metadata/instance/compute/vmId")
          && "true".equals(exchange.getRequestHeaders().getFirst("Metadata"));
      LocalServer.reply(exchange, azure ? 200 : 404, azure ? vmId : "");
    });
    assertTrue(probe.detectCloud());
    assertEquals("AZURE", probe.getCloudTypeName());
    assertEquals(vmId, probe.getInstanceId());
  }

  @Test
  public void findsGoogleInstanceId() throws Exception {
    CloudMetadataProbe probe = probeAgainst(exchange -> {
      // Only the id path with Metadata-Flavor: Google succeeds; other requests get 404.
      boolean google = exchange.getRequestURI().getPath().equals("/computeMetadata/v1/instance/id")
          && "Google".equals(exchange.getRequestHeaders().getFirst("Metadata-Flavor"));
      LocalServer.reply(exchange, google ? 200 : 404, google ? "4520031799277581759" : "");
    });
    assertTrue(probe.detectCloud());
    assertEquals("GoogleCloud", probe.getCloudTypeName());
    assertEquals("4520031799277581759", probe.getInstanceId());
  }

  @Test
  public void detectsNoCloudWhenNothingAnswers() {
    // No server is started here; the probe uses whatever host the property holds at that moment.
    assertFalse(new CloudMetadataProbe().detectCloud());
  }
}
