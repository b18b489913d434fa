package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the field-jobs web site that the app wraps (the real site can't be had here): a
 * small HTTP server on 127.0.0.1. GET /login opens a session with its own CSRF token, POST
 * /mobile/register_device takes a device's registration ID from a logged-in session, and files
 * from a given folder are served as downloads.
 */
public class FieldJobsSite {
  public static final String SESSION_COOKIE = "JSESSIONID";

  private final HttpServer server;
  private final File files;
  private final SecureRandom random = new SecureRandom();
  /** CSRF token of each open session, by session ID. */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** Registration ID that each session registered. */
  private final Map<String, String> registrations = new ConcurrentHashMap<>();

  /** Starts the site on 127.0.0.1 at port (0 for any free one), serving downloads from files. */
  public FieldJobsSite(int port, File files) throws IOException {
    this.files = files;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/login", this::login);
    server.createContext("/mobile/register_device", this::registerDevice);
    server.createContext("/asset/download/", exchange -> sendFile(exchange, session(exchange) != null, true));
    server.createContext("/", exchange -> sendFile(exchange, true, false));
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public Collection<String> registeredIds() {
    return registrations.values();
  }

  public void stop() {
    server.stop(0);
  }

  private void login(HttpExchange exchange) throws IOException {
    String session = newSecret();
    String token = newSecret();
    tokens.put(session, token);
    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
    send(exchange, 200, "<html><head><meta name=\"csrf-token\" content=\"" + token + "\">"
        + "<title>Log in</title></head><body><form method=\"post\" action=\"/login\">"
        + "<input name=\"username\"><input name=\"password\" type=\"password\"></form></body></html>");
  }

  private void registerDevice(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      String[] nameValue = pair.split("=", 2);
      if (nameValue.length == 2) {
        form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
      }
    }
    String session = session(exchange);
    String regid = form.get("regid");
    boolean successful = "POST".equals(exchange.getRequestMethod()) && session != null
        && tokens.get(session).equals(form.get("_tk")) && regid != null && !regid.isEmpty();
    if (successful) {
      registrations.put(session, regid);
    }
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    send(exchange, 200, "{\"successful\": " + successful + "}");
  }

  /** Serves the file named by the last path segment; 403 unless allowed, 404 if it is missing. */
  private void sendFile(HttpExchange exchange, boolean allowed, boolean attachment) throws IOException {
    String path = exchange.getRequestURI().getPath();
    File file = new File(files, path.substring(path.lastIndexOf('/') + 1));
    if (!allowed) {
      send(exchange, 403, "Forbidden");
    } else if (!file.isFile()) {
      send(exchange, 404, "Not found");
    } else {
      exchange.getResponseHeaders().add("Content-Disposition",
          attachment ? "attachment; filename=\"" + file.getName() + "\"" : "inline");
      send(exchange, 200, Files.readAllBytes(file.toPath()));
    }
  }

  /** The ID of the open session whose cookie the request carries, or null. */
  private String session(HttpExchange exchange) {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookies != null) {
      for (String cookie : cookies.split(";")) {
        String[] nameValue = cookie.trim().split("=", 2);
        if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE) && tokens.containsKey(nameValue[1])) {
          return nameValue[1];
        }
      }
    }
    return null;
  }

  private String newSecret() {
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static void send(HttpExchange exchange, int status, String text) throws IOException {
    send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
