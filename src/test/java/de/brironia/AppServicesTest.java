/*
 * Robolectric tests that build MainActivity, take the AppServices object it registers as the
 * "AppServices" JavaScript interface on its WebView, and call its methods directly, as the page
 * would. Each test gets a fresh activity from start(), and some seed the services' shared
 * preferences first to steer licence status or the clock guard. Results are read back as JSON
 * strings, started intents, clipboard contents and toasts. Asynchronous requests are checked
 * through serviceResult, which runs the main looper until the service answers the page with
 * evaluated JavaScript.
 */
package de.brironia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.ByteArrayInputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
  MainActivity activity;
  ShadowWebView web;
  AppServices services;

  /**
   * setup() drives the activity through create, start and resume, so the interface is already
   * registered by the time it is looked up here; a null services would make every test fail with a
   * NullPointerException.
   */
  @Before public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = shadowOf(activity.web);
    services = (AppServices) web.getJavascriptInterface("AppServices");
  }

  /**
   * Config must echo the bundled distribution: the local test server as API base and owner preview
   * switched off.
   */
  @Test public void configIsTheShippedDistribution() throws Exception {
    JSONObject config = new JSONObject(services.config());
    assertEquals("https://localhost:8443", config.getString("apiBase"));
    assertFalse(config.getBoolean("ownerPreview"));
  }

  @Test public void statusStaysLockedWithoutAValidEntitlement() throws Exception {
    JSONObject status = new JSONObject(services.status());
    assertFalse(status.getBoolean("ownerPreview"));
    assertTrue(status.getBoolean("configured"));
    assertEquals("unactivated", status.getString("kind"));
    assertFalse(status.getBoolean("allowed"));

    // The payload matches this device and claims full, allowed access, but carries the dummy
    // signature "AAAA"; status must then say invalid and not allowed, so the payload's own allowed
    // flag must not count without a valid signature.
    String payload = android.util.Base64.encodeToString(("{\"purpose\":\"entitlement\",\"app\":"
        + "\"de.brironia\",\"device\":\"" + services.device() + "\",\"kind\":\"full\","
        + "\"allowed\":true,\"expiresAt\":0}").getBytes("UTF-8"), android.util.Base64.NO_WRAP);
    services.prefs.edit().putString("entitlement",
        "{\"payload\":\"" + payload + "\",\"signature\":\"AAAA\"}").apply();
    status = new JSONObject(services.status());
    assertEquals("invalid", status.getString("kind"));
    assertFalse(status.getBoolean("allowed"));
  }

  /**
   * trustedNow must not go below the stored lastNow: with lastNow a day ahead of the wall clock,
   * that future value is returned unchanged.
   */
  @Test public void trustedNowNeverGoesBack() {
    long later = System.currentTimeMillis() / 1000L + 86_400;
    services.prefs.edit().putLong("lastNow", later).apply();
    assertEquals(later, services.trustedNow());
    // Second case: lastNow is cleared and the anchor pairs the future server time with the current
    // elapsed seconds, so about zero seconds have passed since the anchor; the result must again
    // be that future time, and it must be written back to lastNow.
    services.prefs.edit().putLong("lastNow", 0).putLong("anchorServer", later)
        .putLong("anchorElapsed", android.os.SystemClock.elapsedRealtime() / 1000L).apply();
    assertEquals(later, services.trustedNow());
    assertEquals(later, services.prefs.getLong("lastNow", 0));
  }

  @Test public void diagnosticsNameTheVersion() throws Exception {
    assertEquals("1.0", new JSONObject(services.diagnostics()).getString("appVersion"));
  }

  @Test public void feedbackOpensAMailWithEncodedText() {
    services.feedback("Frage & Antwort", "Zeile 1\nZeile 2");
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // Space becomes %20, the ampersand %26 and the newline %0A, so neither subject nor body can
    // split the mailto query into extra parameters.
    assertEquals("mailto:support@app-feedback.example?subject=Frage%20%26%20Antwort"
        + "&body=Zeile%201%0AZeile%202", mail.getData().toString());
  }

  @Test public void copyTextFillsTheClipboard() {
    services.copyText("abc");
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // Copying must also confirm itself with this German toast.
    assertEquals("Text kopiert", ShadowToast.getTextOfLatestToast());
  }

  @Test public void opensThePurchasePageButNoUnverifiedUpdate() {
    services.openPurchase();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://localhost:8443/kaufen", view.getDataString());
    // openUpdate must start nothing (getNextStartedActivity gives null when no further activity
    // was started) and instead show the "not set up yet" toast.
    services.openUpdate();
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
    assertEquals("Dieser Link ist noch nicht eingerichtet.", ShadowToast.getTextOfLatestToast());
  }

  /**
   * read(stream, limit) must accept exactly limit bytes and throw an IOException at one byte more:
   * four bytes with limit 4 pass, five fail.
   */
  @Test public void readAcceptsExactlyTheLimit() throws Exception {
    assertEquals("abcd", AppServices.read(new ByteArrayInputStream("abcd".getBytes()), 4));
    try {
      AppServices.read(new ByteArrayInputStream("abcde".getBytes()), 4);
      fail();
    } catch (java.io.IOException expected) {}
  }

  /**
   * request answers asynchronously, so each round idles the main looper to run posted callbacks
   * and then looks for an onServiceResult call with this id. For id "7" the script reads
   * window.onServiceResult&&window.onServiceResult("7",{...}); cutting the prefix and the final
   * ")" leaves the JSON object. After 300 rounds of 100 ms, about 30 seconds, it fails.
   */
  JSONObject serviceResult(String action, String body, String id) throws Exception {
    services.request(action, body, id);
    String prefix = "window.onServiceResult&&window.onServiceResult(\"" + id + "\",";
    for (int wait = 0; wait < 300; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = web.getLastEvaluatedJavascript();
      if (js != null && js.startsWith(prefix))
        return new JSONObject(js.substring(prefix.length(), js.length() - 1));
      Thread.sleep(100);
    }
    throw new AssertionError("no onServiceResult for " + id);
  }

  /**
   * An unknown action is refused with "Unbekannte Aktion"; a trial must come back refused with
   * some non-empty error, whatever its cause, and must leave no entitlement stored.
   */
  @Test public void requestsReachThePageAsRefusals() throws Exception {
    JSONObject unknown = serviceResult("upgrade", "{\"nonce\":\"n0\"}", "6");
    assertFalse(unknown.getBoolean("ok"));
    assertEquals("Unbekannte Aktion", unknown.getString("error"));
    JSONObject trial = serviceResult("trial", "{\"nonce\":\"n1\"}", "7");
    assertFalse(trial.getBoolean("ok"));
    assertFalse(trial.getString("error").isEmpty());
    assertEquals("", services.prefs.getString("entitlement", ""));
  }
}
