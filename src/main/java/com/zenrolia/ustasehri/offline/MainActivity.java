/*
 * Runs the game as a page in a full-screen WebView and answers every request to the appassets
 * origin from AssetStore, so the page loads without network. An AccountBridge is exposed to the
 * page's JavaScript as UstaNative. The bridge calls back into the activity through script, to run
 * code in the page, and through exportGame, which asks the user for a file and writes the save
 * once the picker returns. The activity passes resume and destroy on to the bridge.
 */
package com.zenrolia.ustasehri.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class MainActivity extends Activity {
  private static final String ORIGIN = "https://appassets.androidplatform.net/";
  private static final int EXPORT = 1;
  AssetStore assets;
  WebView web;
  private AccountBridge bridge;
  private String export = "";

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // A failure here ends creation, since every page request depends on the asset store.
    try { assets = new AssetStore(this); } catch (Exception e) { throw new IllegalStateException(e); }
    bridge = new AccountBridge(this);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(bridge, "UstaNative");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        return url.startsWith(ORIGIN) ? serve(request.getUrl().getPath().substring(1)) : null;
      }
    });
    setContentView(web);
    web.loadUrl(ORIGIN + "index.html");
  }

  private WebResourceResponse serve(String path) {
    try {
      // An IOException from either size or open becomes a 404 with no body.
      return new WebResourceResponse(type(path), null, 200, "OK",
          Collections.singletonMap("Content-Length", String.valueOf(assets.size(path))), assets.open(path));
    } catch (IOException missing) {
      return new WebResourceResponse("text/plain", null, 404, "Not Found", null, null);
    }
  }

  private static String type(String path) {
    // The text after the last dot selects the type, and the match is case-sensitive. A name with
    // no dot, such as LICENSE, is compared whole and falls to octet-stream, and so does PNG in
    // capitals.
    switch (path.substring(path.lastIndexOf('.') + 1)) {
      case "html": return "text/html";
      case "mjs": case "js": return "text/javascript";
      case "css": return "text/css";
      case "json": case "gltf": return "application/json";
      case "png": return "image/png";
      case "jpg": case "jpeg": return "image/jpeg";
      case "webp": return "image/webp";
      case "ktx2": return "image/ktx2";
      case "glb": return "model/gltf-binary";
      case "mp3": return "audio/mpeg";
      case "wav": return "audio/wav";
      case "ogg": return "audio/ogg";
      case "m4a": return "audio/mp4";
      case "mp4": return "video/mp4";
      case "woff2": return "font/woff2";
      default: return "application/octet-stream";
    }
  }

  /** Runs JavaScript in the page; callers may be on any thread. */
  void script(String code) {
    runOnUiThread(() -> web.evaluateJavascript(code, null));
  }

  void exportGame(String data) {
    // The data is held until onActivityResult because the picker answers later; a second export
    // before then replaces it.
    export = data;
    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/json").putExtra(Intent.EXTRA_TITLE, "usta-sehri-kayit.json"), EXPORT);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent intent) {
    super.onActivityResult(request, result, intent);
    // Other request codes and a cancelled picker return here, and export is left as it was.
    if (request != EXPORT || result != RESULT_OK || intent == null || intent.getData() == null) return;
    try (OutputStream output = getContentResolver().openOutputStream(intent.getData())) {
      output.write(export.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      // Write failures are reported to the page through the bridge, and so is a null stream, which
      // fails on write.
      bridge.error("Kayıt dışa aktarılamadı.");
    }
    export = "";
  }

  @Override
  protected void onResume() {
    super.onResume();
    bridge.resume();
  }

  @Override
  protected void onDestroy() {
    bridge.close();
    super.onDestroy();
  }
}
