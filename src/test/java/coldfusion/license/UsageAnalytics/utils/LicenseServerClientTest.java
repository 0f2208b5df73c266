/*
 * Tests LicenseServerClient.executePost against a local server that refuses every request with 400
 * and a chosen errorCode. The client is pointed at it through the coldfusion.rootDir,
 * coldfusion.license.overrideToken and coldfusion.license.server properties. Each recorded entry
 * joins the method, URI and Proxy-Authorization header, so the tests can count tries and tell a
 * direct request from one sent through a proxy.
 */
package coldfusion.license.UsageAnalytics.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseServerClientTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final List<String> requests = new CopyOnWriteArrayList<>();
  /**
   * Read by the handler when each request arrives, so every test sets it before calling the
   * client.
   */
  private String errorCode;
  private HttpServer server;

  @Before
  public void start() throws Exception {
    //refuses every request with this.errorCode, recording the request line and any proxy authorization
    this.server = LocalServer.start(exchange -> {
      this.requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
      LocalServer.reply(exchange, 400, LocalServer.refusal(this.errorCode));
    });
    // The tests write lib/updates.properties under this root, the path
    // FelixUtil.getUpdatesSettings reads.
    System.setProperty("coldfusion.rootDir", folder.getRoot().getPath());
    System.setProperty("coldfusion.license.overrideToken", "OVERRIDE_TOKEN_PLACEHOLDER");
    System.setProperty("coldfusion.license.server", "http://" + LocalServer.address(this.server) + "/claus/");
  }

  @After
  public void stop() {
    this.server.stop(0);
  }

  @Test
  public void deniedPostIsSentOnceAndRetryCodeThreeTimes() {
    this.errorCode = LicensingErrorCodes.DENY_ERROR_CODE;
    // DENY gives a null result after a single request: no retries.
    assertNull(new LicenseServerClient().executePost("v1/usage", new JSONObject()));
    assertEquals(1, this.requests.size());

    this.requests.clear();
    this.errorCode = LicensingErrorCodes.RETRY_ERROR_CODE;
    // RETRY gives three requests in all before the null result.
    assertNull(new LicenseServerClient().executePost("v1/usage", new JSONObject()));
    assertEquals(3, this.requests.size());
  }

  @Test
  public void requestGoesThroughTheUpdatersProxyOnlyWhenOneIsSet() throws Exception {
    this.errorCode = LicensingErrorCodes.DENY_ERROR_CODE;
    File lib = folder.newFolder("lib");
    //no proxy configured: empty values are skipped and the request goes straight to the licence server
    Files.writeString(new File(lib, "updates.properties").toPath(), "hostname=\nport=\n");
    assertNull(new LicenseServerClient().executePost("v1/usage", new JSONObject()));
    // Direct requests carry only the path and no Proxy-Authorization header, which is recorded as
    // null.
    assertEquals(List.of("POST /claus/v1/usage null"), this.requests);

    this.requests.clear();
    // The proxy named here is this same local server, so the handler records what the client sent
    // to the proxy.
    Files.writeString(new File(lib, "updates.properties").toPath(),
        "hostname=127.0.0.1\nport=" + this.server.getAddress().getPort() + "\nusername=proxyuser\npassword=secret\n");
    //nothing listens at the licence server's own address: only the proxy can answer
    System.setProperty("coldfusion.license.server", "http://127.0.0.1:9/claus/");

    assertNull(new LicenseServerClient().executePost("v1/usage", new JSONObject()));
    // Basic credentials built from username:password in the file, here proxyuser:secret.
    String auth = "Basic " + Base64.getEncoder().encodeToString("proxyuser:secret".getBytes(StandardCharsets.UTF_8));
    // Through a proxy the request line carries the licence server's absolute URI, and the header
    // carries the file's credentials.
    assertEquals(List.of("POST http://127.0.0.1:9/claus/v1/usage " + auth), this.requests);
  }
}
