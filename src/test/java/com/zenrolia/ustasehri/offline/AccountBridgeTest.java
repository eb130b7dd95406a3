/*
 * Drives AccountBridge end to end against game.example. It covers sign-in by device code, page
 * requests answered through window.ustaNativeResult, dropping a session the server no longer
 * knows, and the account menu. The helpers imported from MainActivityTest launch the activity and
 * read the last script the WebView ran. await polls the main looper because the bridge works on
 * other threads. signIn leaves a signed-in activity for the other tests to build on.
 */
package com.zenrolia.ustasehri.offline;

import static com.zenrolia.ustasehri.offline.MainActivityTest.await;
import static com.zenrolia.ustasehri.offline.MainActivityTest.bridge;
import static com.zenrolia.ustasehri.offline.MainActivityTest.launch;
import static com.zenrolia.ustasehri.offline.MainActivityTest.script;
import static com.zenrolia.ustasehri.offline.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountBridgeTest {
  /** Calls the game server stand-in as the browser or another device would. */
  private static int call(String method, String url, String token) throws Exception {
    // The bearer token selects the session that a session or logout call acts on; an empty token
    // matches none on the server.
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    // Only POST gets a body, an empty JSON object.
    if (method.equals("POST")) {
      connection.setDoOutput(true);
      connection.getOutputStream().write("{}".getBytes());
    }
    return connection.getResponseCode();
  }

  private static String token(AccountBridge bridge) throws Exception {
    // The private token field is read by reflection so the test can act as a second client with
    // the same session; renaming the field breaks this.
    Field token = AccountBridge.class.getDeclaredField("token");
    token.setAccessible(true);
    return (String)token.get(bridge);
  }

  /** Signs in by device code as the player does: the dialog, the browser's approval, the return. */
  private static ActivityController<MainActivity> signIn() throws Exception {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    bridge(activity).login();
    // The dialog appears only after the bridge's background work, so the test waits for it.
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The title carries the six-digit code that the server's device/start answer holds.
    assertTrue(shadowOf(dialog).getTitle().toString().matches("Telefon giriş kodun: [0-9]{6}"));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertTrue(browser.getDataString().matches("https://game\\.example/hesap\\.html\\?device=[0-9a-f]+"));
    // Back before approving: the sign-in stays pending.
    controller.pause().resume();
    // While the server still answers pending, a resume leads the page to show this hint.
    await(() -> script(activity).contains("Tarayıcıda telefonunu onayladıktan sonra oyuna geri dön."));
    // Opening the device URL approves the pending sign-in on the server, and no token is needed.
    assertEquals(200, call("GET", browser.getDataString(), ""));
    controller.pause().resume();
    // After approval, the next resume completes the poll and the page is reloaded.
    await(() -> script(activity).equals("location.reload()"));
    assertTrue(bridge(activity).hasSession());
    return controller;
  }

  /** The page's answer for a request id, as the bridge hands it to window.ustaNativeResult. */
  private static JSONObject answer(MainActivity activity, String id) throws Exception {
    String prefix = "window.ustaNativeResult(\"" + id + "\",";
    await(() -> script(activity).startsWith(prefix));
    // The JSON argument sits between the prefix and the final parenthesis, so one character is cut
    // from the end: window.ustaNativeResult("2",{...}) gives {...}.
    return new JSONObject(script(activity).substring(prefix.length(), script(activity).length() - 1));
  }

  @Test
  public void signsInByDeviceCodeAndKeepsTheSessionAcrossStarts() throws Exception {
    signIn();
    // start builds a fresh activity and bridge, so the session has to be restored from what the
    // first one stored.
    assertTrue(bridge(start()).hasSession());
  }

  @Test
  public void answersPageCallsAndDropsASessionTheServerNoLongerKnows() throws Exception {
    MainActivity activity = signIn().get();
    AccountBridge bridge = bridge(activity);
    // The id x1 gets no answer: after half a second and a looper idle, the last script is still
    // the reload left by signIn.
    bridge.request("x1", "/api/session", "GET", "");
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("location.reload()", script(activity));
    bridge.request("2", "/api/session", "GET", "");
    JSONObject session = answer(activity, "2");
    assertEquals(200, session.getInt("status"));
    assertTrue(new JSONObject(session.getString("body")).getBoolean("authenticated"));
    bridge.request("3", "/api/auth/logout", "POST", "{}");
    // Logout asked by the page is refused with an error field instead of a status.
    assertTrue(answer(activity, "3").has("error"));
    // A logout from outside with the same token leaves the bridge holding a token the server has
    // forgotten.
    assertEquals(200, call("POST", "https://game.example/api/auth/logout", token(bridge)));
    bridge.request("4", "/api/session", "GET", "");
    assertFalse(new JSONObject(answer(activity, "4").getString("body")).getBoolean("authenticated"));
    // An authenticated false answer from the server makes the bridge drop its session.
    assertFalse(bridge.hasSession());
  }

  @Test
  public void menuOpensAccountPagesAndLogsOut() throws Exception {
    MainActivity activity = signIn().get();
    AccountBridge bridge = bridge(activity);
    String token = token(bridge);
    bridge.menu();
    // Menu items are picked by index. Item 2 opens the deletion page, 3 opens the privacy page and
    // 1 logs out, as the asserted URLs and session show.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals("https://game.example/hesap-silme.html", shadowOf(activity).getNextStartedActivity().getDataString());
    bridge.menu();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals("https://game.example/gizlilik.html", shadowOf(activity).getNextStartedActivity().getDataString());
    bridge.menu();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    await(() -> !bridge.hasSession());
    // The 401 shows that the bridge's logout reached the server and removed the token.
    assertEquals(401, call("POST", "https://game.example/api/auth/logout", token));
    assertFalse(bridge(start()).hasSession());
  }
}
