// Stand-in for https://game.example, the game's server, which cannot be had here. It serves HTTPS on
// this machine's loopback port 443 with a self-signed certificate for game.example (made by keytool on
// the first start) and keeps its state in memory: device-code sign-in, session, logout and the native
// assets. The account page and the Google sign-in are not rebuilt: opening
// /hesap.html?device=<id> approves that pending sign-in. Run from the project's root.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each request by path: /api/ calls switch on method plus path, the approval page marks a
 * pending device approved, the manifest is rebuilt from the bundled one with size and SHA-256 read
 * from the file served (a copy under NEWER wins over GAME), and any other path is served only if
 * the bundled manifest lists it. Device sign-in keeps a challenge under a random id for ten
 * minutes, and polling answers 410 once unknown or expired, 202 until approved, and 403 unless the
 * hex SHA-256 of the verifier equals the challenge. Otherwise polling drops the device and adds a
 * new token to the set that session and logout check through the Bearer header. Exceptions from
 * routing are answered with 400 and their text, and the exchange is closed in finally.
 */
public final class GameServer {
  private static final Path GAME = Paths.get("src/main/assets/game");
  private static final Path NEWER = Paths.get("stubs/native-assets");
  private static final Path STORE = Paths.get("target/stubs/game-example.p12");
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final long DEVICE_LIFETIME = 10 * 60 * 1000;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Map<String, Device> devices = new ConcurrentHashMap<>();
  private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

  private static final class Device {
    final String challenge;
    final long expires = System.currentTimeMillis() + DEVICE_LIFETIME;
    volatile boolean approved;

    Device(String challenge) { this.challenge = challenge; }
  }

  public static void main(String[] args) throws Exception {
    if (!Files.isRegularFile(STORE)) {
      Files.createDirectories(STORE.getParent());
      Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "game.example", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=game.example", "-ext", "san=dns:game.example", "-storetype", "PKCS12",
          "-keystore", STORE.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
      if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(STORE)) { keys.load(input, PASSWORD); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", GameServer::handle);
    server.start();
    System.out.println("game.example stand-in listening on " + server.getAddress());
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.startsWith("/api/")) api(exchange, exchange.getRequestMethod() + " " + path);
      else if (path.equals("/hesap.html")) approve(exchange, String.valueOf(exchange.getRequestURI().getQuery()));
      else if (path.equals("/native-assets/manifest.json")) send(exchange, 200, "application/json", manifest().toString().getBytes(StandardCharsets.UTF_8));
      else asset(exchange, path.substring(1));
    } catch (Exception e) {
      send(exchange, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  private static void api(HttpExchange exchange, String call) throws Exception {
    String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String token = bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
    switch (call) {
      case "POST /api/auth/device/start": {
        String id = random(16);
        devices.put(id, new Device(body(exchange).getString("challenge")));
        send(exchange, 200, new JSONObject().put("id", id).put("code", String.format("%06d", RANDOM.nextInt(1_000_000)))
            .put("url", "https://game.example/hesap.html?device=" + id));
        return;
      }
      case "POST /api/auth/device/poll": {
        JSONObject body = body(exchange);
        String id = body.getString("id");
        Device device = devices.get(id);
        if (device == null || device.expires < System.currentTimeMillis()) {
          devices.remove(id);
          send(exchange, 410, new JSONObject().put("error", "expired"));
        } else if (!device.approved) {
          send(exchange, 202, new JSONObject().put("pending", true));
        } else if (!sha256(body.getString("verifier").getBytes(StandardCharsets.UTF_8)).equals(device.challenge)) {
          send(exchange, 403, new JSONObject().put("error", "verifier"));
        } else {
          devices.remove(id);
          String issued = random(32);
          tokens.add(issued);
          send(exchange, 200, new JSONObject().put("token", issued));
        }
        return;
      }
      case "GET /api/session":
        send(exchange, 200, new JSONObject().put("authenticated", tokens.contains(token)));
        return;
      case "GET /api/auth/config":
        send(exchange, 200, new JSONObject().put("providers", new JSONArray().put("google")).put("deviceLogin", true));
        return;
      case "POST /api/auth/logout":
        if (tokens.remove(token)) send(exchange, 200, new JSONObject().put("ok", true));
        else send(exchange, 401, new JSONObject().put("error", "unauthenticated"));
        return;
      default:
        send(exchange, 404, new JSONObject().put("error", "not found"));
    }
  }

  private static void approve(HttpExchange exchange, String query) throws IOException {
    Device device = query.startsWith("device=") ? devices.get(query.substring(7)) : null;
    boolean pending = device != null && device.expires >= System.currentTimeMillis();
    if (pending) device.approved = true;
    send(exchange, pending ? 200 : 410, "text/html; charset=utf-8", ("<!doctype html><meta charset=\"utf-8\"><p>"
        + (pending ? "Telefon girişi onaylandı. Oyuna geri dön." : "Giriş süresi doldu.")).getBytes(StandardCharsets.UTF_8));
  }

  /** The bundled asset manifest, each asset's size and sha256 taken from the file this server holds. */
  private static JSONObject manifest() throws Exception {
    JSONObject manifest = bundled();
    JSONArray assets = manifest.getJSONArray("assets");
    for (int i = 0; i < assets.length(); i++) {
      JSONObject asset = assets.getJSONObject(i);
      byte[] data = Files.readAllBytes(file(asset.getString("localPath")));
      asset.put("size", data.length).put("sha256", sha256(data));
    }
    return manifest;
  }

  private static JSONObject bundled() throws Exception {
    return new JSONObject(Files.readString(GAME.resolve("asset-manifest.json")));
  }

  private static Path file(String localPath) {
    return Files.isRegularFile(NEWER.resolve(localPath)) ? NEWER.resolve(localPath) : GAME.resolve(localPath);
  }

  private static void asset(HttpExchange exchange, String path) throws Exception {
    JSONArray assets = bundled().getJSONArray("assets");
    for (int i = 0; i < assets.length(); i++) {
      if (assets.getJSONObject(i).getString("localPath").equals(path)) {
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file(path)));
        return;
      }
    }
    send(exchange, 404, new JSONObject().put("error", "not found"));
  }

  private static JSONObject body(HttpExchange exchange) throws Exception {
    return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
  }

  private static String random(int bytes) {
    byte[] data = new byte[bytes];
    RANDOM.nextBytes(data);
    return hex(data);
  }

  private static String sha256(byte[] data) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  private static String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    for (byte value : data) out.append(String.format("%02x", value & 0xff));
    return out.toString();
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws Exception {
    send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
}
