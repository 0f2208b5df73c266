/*
 * Helpers for tests: they start a JDK HttpServer on a free loopback port, give its host:port text,
 * send a fixed status and body, and build the licence server's refusal body.
 */
package coldfusion.license.UsageAnalytics.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A metadata or licence server stand-in for tests, on 127.0.0.1 only. */
class LocalServer {
  static HttpServer start(HttpHandler handler) throws IOException {
    // Port 0 lets the system pick a free port; address reads it back.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", handler);
    server.start();
    return server;
  }

  static String address(HttpServer server) {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // The length is counted in UTF-8 bytes, not characters, so non-ASCII bodies are sent whole.
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  //the licence server's refusal body
  static String refusal(String errorCode) {
    // For example refusal("DENY") gives {"errorCode": "DENY"}.
    return "{\"errorCode\": \"" + errorCode + "\"}";
  }
}
