/*
 * Stand-in for the licence server, which can't be had here. It is not the real server and it never accepts:
 * every request gets 400 with {"errorCode": "DENY"} (LicensingErrorCodes.DENY_ERROR_CODE).
 * It prints each request it gets. Run: java stubs/LicenseServerStub.java PORT (listens on 127.0.0.1 only).
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {
  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("licence server stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
      byte[] refusal = "{\"errorCode\": \"DENY\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(400, refusal.length);
      exchange.getResponseBody().write(refusal);
      exchange.close();
    });
    server.start();
    System.out.println("licence server stand-in: refusing every request on 127.0.0.1:" + args[0]);
  }
}
