/*
 * Bridges a WebView page to native account handling. JavaScript calls request, login, menu,
 * exportSave and updateAssets; the native side does network work on a small pool or UI work on the
 * UI thread, and answers through activity.script. A bearer token is kept in memory and in an
 * AES-GCM file whose key lives in the Android keystore, written by storeToken and read back by
 * readToken. Sign-in is a device-code flow: login sends the SHA-256 of a random verifier and shows
 * a code, then resume polls with the verifier to collect the token. The token, pendingId, verifier
 * and polling fields are shared across the pool, UI and bridge threads.
 */
package com.zenrolia.ustasehri.offline;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AccountBridge {
  private static final String ORIGIN = "https://game.example";
  private static final String KEY_ALIAS = "usta-account-session-v1";
  private final MainActivity activity;
  /**
   * Two worker threads run the network calls, so at most two run at once; close stops them.
   */
  private final ExecutorService pool = Executors.newFixedThreadPool(2);
  /**
   * An empty string means no session; the field is never null, so isEmpty checks need no null
   * guard.
   */
  private volatile String token = "";
  private volatile String pendingId = "";
  private volatile String verifier = "";
  private volatile boolean polling;

  AccountBridge(MainActivity activity) {
    this.activity = activity;
    // A missing, short, undecryptable or malformed file leaves the bridge signed out instead of
    // failing construction.
    try { token = readToken(); } catch (Exception ignored) { token = ""; }
  }

  private String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    // Masking with 0xff keeps negative bytes to two digits, e.g. byte -1 becomes "ff".
    for (byte value : data) out.append(String.format("%02x", value & 0xff));
    return out.toString();
  }

  private String random() {
    // 32 bytes give a 64-character lowercase hex string.
    byte[] data = new byte[32];
    new SecureRandom().nextBytes(data);
    return hex(data);
  }

  /**
   * Reuses the keystore entry under KEY_ALIAS when present, so tokens written earlier still
   * decrypt; otherwise it creates an AES key limited to GCM without padding.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY_ALIAS)) return (SecretKey)store.getKey(KEY_ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  private File sessionFile() {
    // Files in the no-backup directory are excluded from automatic backup.
    return new File(activity.getNoBackupFilesDir(), "usta-session.bin");
  }

  /**
   * Synchronized so a poll result and a logout on different pool threads cannot interleave file
   * writes; an empty value means sign out and deletes the file.
   */
  private synchronized void storeToken(String value) throws Exception {
    if (value.isEmpty()) {
      sessionFile().delete();
      token = "";
      return;
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is passed, so the cipher makes a fresh one; it is written first because readToken
    // needs it to decrypt.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    try (FileOutputStream writer = new FileOutputStream(sessionFile())) {
      writer.write(cipher.getIV());
      writer.write(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
      // The bytes are forced to disk before the in-memory token changes.
      writer.getFD().sync();
    }
    token = value;
  }

  private String readToken() throws Exception {
    File file = sessionFile();
    if (!file.isFile()) return "";
    byte[] bytes = Files.readAllBytes(file.toPath());
    // 29 is the smallest valid file: 12 IV bytes, 16 tag bytes and at least one ciphertext byte.
    if (bytes.length < 29) return "";
    // File layout: 12-byte GCM IV followed by ciphertext and tag.
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A 128-bit tag matches the 16 tag bytes; a tampered file or a different key makes doFinal
    // throw, which the constructor turns into an empty token.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(bytes, 0, 12)));
    String value = new String(cipher.doFinal(Arrays.copyOfRange(bytes, 12, bytes.length)), StandardCharsets.UTF_8);
    // Only 64 lowercase hex characters are accepted, the same shape resume checks before storing.
    return value.matches("[a-f0-9]{64}") ? value : "";
  }

  private JSONObject call(String path, String method, String body, boolean includeToken) throws Exception {
    // Rejects paths outside /api/, "..", backslashes, fragments, methods other than GET and POST,
    // and oversized input before any connection opens; request passes the message back to the
    // page.
    if (!path.startsWith("/api/") || path.contains("..") || path.contains("\\") || path.contains("#")
        || path.length() > 1200 || (!method.equals("GET") && !method.equals("POST")) || body.length() > 120000) {
      throw new IllegalArgumentException("Geçersiz istek");
    }
    HttpsURLConnection connection = (HttpsURLConnection)new URL(ORIGIN + path).openConnection();
    // Redirects are not followed, so the request and its Authorization header go only to ORIGIN; a
    // 3xx becomes an error after the body is read.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(12000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Origin", ORIGIN);
    connection.setRequestProperty("Accept", "application/json");
    if (includeToken && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      if (method.equals("POST")) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream writer = connection.getOutputStream()) { writer.write(body.getBytes(StandardCharsets.UTF_8)); }
      }
      int status = connection.getResponseCode();
      // For status 400 and above the body comes from the error stream, which may be null, hence
      // the check below.
      InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (source != null) try (InputStream input = source) {
        byte[] buffer = new byte[8192];
        while (true) {
          int read = input.read(buffer);
          if (read < 0) break;
          // Caps the body at 1,000,000 bytes; e.g. 995,000 buffered plus an 8192-byte read exceeds
          // it and throws.
          if (output.size() + read > 1000000) throw new IOException("Yanıt çok büyük");
          output.write(buffer, 0, read);
        }
      }
      String text = output.toString("UTF-8");
      if (status >= 300 && status < 400) throw new IOException("Beklenmeyen yönlendirme");
      // When the server says the session is not authenticated, the stored token is dropped so
      // hasSession turns false.
      if (path.equals("/api/session") && status == 200 && !new JSONObject(text).optBoolean("authenticated")) storeToken("");
      // Callers get status plus raw body text and parse the body themselves.
      return new JSONObject().put("status", status).put("body", text);
    } finally {
      connection.disconnect();
    }
  }

  private void callback(String id, JSONObject result) {
    // The id is quoted as a JSON string and the result is a JSON object literal, so both land in
    // the script as JavaScript values.
    activity.script("window.ustaNativeResult(" + JSONObject.quote(id) + "," + result.toString() + ")");
  }

  void error(String message) {
    activity.script("window.ustaNativeNotice(" + JSONObject.quote(message) + ")");
  }

  @JavascriptInterface
  public boolean hasSession() { return !token.isEmpty(); }

  @JavascriptInterface
  public void request(String id, String path, String method, String body) {
    // Ids that are not 1 to 12 digits are dropped with no callback.
    if (!id.matches("[0-9]{1,12}")) return;
    pool.execute(() -> {
      try {
        // Auth endpoints other than config are refused here, so sign-in and logout only go through
        // login and logout.
        if (path.startsWith("/api/auth/") && !path.equals("/api/auth/config")) throw new IllegalArgumentException("Hesap menüsünü kullan");
        callback(id, call(path, method, body, true));
      } catch (Exception e) {
        // Validation messages are shown as they are; any other failure gets a generic offline
        // message.
        try { callback(id, new JSONObject().put("error", e instanceof IllegalArgumentException ? e.getMessage() : "İnternet bağlantısı kurulamadı. Yerel ilerlemen korunuyor.")); }
        catch (Exception ignoredAgain) {}
      }
    });
  }

  @JavascriptInterface
  public void login() {
    pool.execute(() -> {
      try {
        // The verifier stays in memory until resume sends it; only its SHA-256 hex goes out now.
        verifier = random();
        String challenge = hex(MessageDigest.getInstance("SHA-256")
            .digest(verifier.getBytes(StandardCharsets.UTF_8)));
        JSONObject response = call("/api/auth/device/start", "POST", new JSONObject()
            .put("challenge", challenge).toString(), false);
        // A non-JSON body throws here, before the status check; both failures end in the catch.
        JSONObject data = new JSONObject(response.getString("body"));
        if (response.getInt("status") != 200) throw new IOException();
        pendingId = data.getString("id");
        String code = data.getString("code");
        String url = data.getString("url");
        // The url must be exactly the account page for this pendingId, so the dialog can only open
        // that page.
        if (!url.equals(ORIGIN + "/hesap.html?device=" + pendingId)) throw new IOException();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
            .setTitle("Telefon giriş kodun: " + code)
            .setMessage("Tarayıcıda aynı kodu onayla, ardından oyuna geri dön. Google şifreni yalnızca Google ekranına yaz.")
            .setNegativeButton("Vazgeç", (dialog, value) -> { pendingId = ""; verifier = ""; })
            .setPositiveButton("Google ile giriş yap", (dialog, value) -> activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
            .show());
      } catch (Exception ignored) {
        error("Giriş başlatılamadı. İnternet bağlantını kontrol edip yeniden dene.");
      }
    });
  }

  /**
   * Not exposed to JavaScript; it polls once per call while a sign-in is pending, and the polling
   * flag stops a second call from polling in parallel until the first finishes.
   */
  void resume() {
    if (pendingId.isEmpty() || polling) return;
    polling = true;
    pool.execute(() -> {
    try {
      JSONObject response = call("/api/auth/device/poll", "POST", new JSONObject()
          .put("id", pendingId).put("verifier", verifier).toString(), false);
      JSONObject data = new JSONObject(response.getString("body"));
      if (data.has("token")) {
        String value = data.getString("token");
        // A token of any other shape is refused before it reaches storage.
        if (!value.matches("[a-f0-9]{64}")) throw new IOException();
        storeToken(value);
        pendingId = "";
        verifier = "";
        // Reloading lets the page start again with the new session.
        activity.script("location.reload()");
      } else {
        String message = response.getInt("status") == 410
            ? "Giriş süresi doldu. Yeniden giriş yap."
            : "Tarayıcıda telefonunu onayladıktan sonra oyuna geri dön.";
        // Status 410 clears the pending sign-in; any other status keeps it so a later resume can
        // poll again.
        if (response.getInt("status") == 410) { pendingId = ""; verifier = ""; }
        error(message);
      }
    } catch (Exception ignored) {
      error("Telefon onayı alınamadı. İnternet bağlantını kontrol et.");
    } finally { polling = false; }
    });
  }

  @JavascriptInterface
  public void menu() {
    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
        .setTitle("Usta Şehri hesabım")
        .setItems(new String[]{
            "Google ile giriş yap / hesabı değiştir",
            "Hesaptan çıkış yap",
            "Hesabımı ve sunucudaki verilerimi sil",
            "Gizlilik ve veri kullanımı"
        }, (dialog, selected) -> {
          // Index 0 signs in, 1 signs out, 2 opens the deletion page and 3 the privacy page.
          if (selected == 0) login();
          else if (selected == 1) logout();
          else activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
              ORIGIN + (selected == 2 ? "/hesap-silme.html" : "/gizlilik.html"))));
        }).show());
  }

  private void logout() {
    pool.execute(() -> {
      try {
        JSONObject response = call("/api/auth/logout", "POST", "{}", true);
        // A 401 also counts as done: the local token is cleared either way, while any other status
        // keeps it.
        if (response.getInt("status") != 200 && response.getInt("status") != 401) throw new IOException();
        storeToken("");
        activity.script("location.reload()");
      } catch (Exception ignored) {
        error("Çıkış tamamlanamadı. Bağlantını kontrol et; yerel kaydın korunuyor.");
      }
    });
  }

  @JavascriptInterface
  public void exportSave(String data) {
    // Data over 3,000,000 characters is ignored without notice.
    if (data.length() > 3000000) return;
    activity.runOnUiThread(() -> activity.exportGame(data));
  }

  @JavascriptInterface
  public void updateAssets() {
    // Failures of the asset update are ignored.
    pool.execute(() -> { try { activity.assets.update(); } catch (Exception ignored) {} });
  }

  /**
   * shutdownNow interrupts running tasks and stops queued ones.
   */
  void close() { pool.shutdownNow(); }
}
