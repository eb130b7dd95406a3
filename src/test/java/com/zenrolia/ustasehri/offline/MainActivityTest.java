/*
 * Tests the activity's WebView setup, local asset serving and save export under Robolectric, and
 * holds helpers that the other test classes import. launch registers the keystore provider before
 * building the activity, so it is in place when onCreate builds the bridge. bridge and script read
 * back what the shadow WebView recorded. fetch calls the WebViewClient directly, as if the page
 * had asked for a file.
 */
package com.zenrolia.ustasehri.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static ActivityController<MainActivity> launch() {
    // A provider whose name is already installed is not added again, so repeated launches keep one
    // provider.
    Security.addProvider(new AndroidKeyStoreProvider());
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static MainActivity start() { return launch().get(); }

  static AccountBridge bridge(MainActivity activity) {
    return (AccountBridge)shadowOf(activity.web).getJavascriptInterface("UstaNative");
  }

  static String script(MainActivity activity) {
    return String.valueOf(shadowOf(activity.web).getLastEvaluatedJavascript());
  }

  /** Runs the main looper until the condition holds, for work that the bridge does on its threads. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // 500 rounds of 20 ms give roughly ten seconds before the test fails.
    for (int i = 0; i < 500; i++) {
      // Idling before each check runs the tasks posted to the main thread, such as the
      // runOnUiThread calls behind script.
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("timed out");
  }

  static WebResourceResponse fetch(MainActivity activity, String path) {
    // A dynamic proxy answers every WebResourceRequest method with the Uri, which suits getUrl,
    // the only method shouldInterceptRequest calls.
    WebResourceRequest request = (WebResourceRequest)Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
        new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse("https://appassets.androidplatform.net/" + path));
    return shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, request);
  }

  static byte[] body(WebResourceResponse response) {
    // readAllBytes drains the stream, so each response can be read only once.
    try { return response.getData().readAllBytes(); } catch (Exception e) { throw new AssertionError(e); }
  }

  @Test
  public void startsTheGamePage() {
    MainActivity activity = start();
    assertTrue(activity.web.getSettings().getJavaScriptEnabled());
    assertNotNull(bridge(activity));
    assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(activity.web).getLastLoadedUrl());
  }

  @Test
  public void servesBundledFilesAndAnswersMissingOnesWith404() throws Exception {
    MainActivity activity = start();
    WebResourceResponse page = fetch(activity, "world.mjs");
    byte[] bundled = Files.readAllBytes(Paths.get("src/main/assets/game/world.mjs"));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/javascript", page.getMimeType());
    // The header must equal the file's byte count, so size and open agree on the same file.
    assertEquals(String.valueOf(bundled.length), page.getResponseHeaders().get("Content-Length"));
    assertArrayEquals(bundled, body(page));
    assertEquals(404, fetch(activity, "istanbul/missing.json").getStatusCode());
  }

  @Test
  public void exportsSaveToTheChosenFile() throws Exception {
    MainActivity activity = start();
    // A save of 3,000,001 characters is refused before any picker starts.
    bridge(activity).exportSave("x".repeat(3_000_001));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    bridge(activity).exportSave("{\"seviye\":3}");
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
    assertEquals("application/json", request.intent.getType());
    File file = new File(activity.getCacheDir(), "kayit.json");
    // receiveResult hands back a file Uri as the picker would, and onActivityResult writes to that
    // Uri through the content resolver.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals("{\"seviye\":3}", Files.readString(file.toPath()));
  }
}
