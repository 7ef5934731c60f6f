/*
 * Robolectric tests of how MainActivity sets up its WebView: which JavaScript bridges it
 * registers, which URL it loads first, and how its WebViewClient and WebChromeClient answer.
 * Request interception is exercised by calling shouldInterceptRequest directly with a hand-built
 * GET request, so asset serving, HTTP ranges, 404s and the block on foreign hosts are checked
 * without any network. Other tests drive the storage migration from the file page to the local
 * origin, the video picker's result path, the lifecycle hooks that call into the page, and the
 * settings fallback of the connect bridge. Each test starts from a fresh activity created in
 * start().
 */
package de.brironia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.util.Collections;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Kept so tests can pause and resume the same activity later.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;
  ShadowWebView web;

  @Before public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = shadowOf(activity.web);
  }

  /**
   * Builds a minimal main-frame GET request; a non-null range goes out as a lowercase "range"
   * header, otherwise the header map is empty.
   */
  static WebResourceRequest get(final String url, final String range) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() {
        return range == null ? Collections.<String, String>emptyMap()
            : Collections.singletonMap("range", range);
      }
    };
  }

  /**
   * Asks the activity's installed WebViewClient exactly as the WebView would, so the returned
   * response is what the page would receive.
   */
  WebResourceResponse fetch(String url, String range) {
    return web.getWebViewClient().shouldInterceptRequest(activity.web, get(url, range));
  }

  /**
   * Without the migrated flag the first load is the asset file page; once the flag sits in the
   * activity's preferences, a second instance of the same activity class reads it and loads the
   * local origin instead.
   */
  @Test public void startsWithBothBridgesOnTheFilePageThenOnTheOrigin() {
    assertNotNull(web.getJavascriptInterface("Android"));
    assertNotNull(web.getJavascriptInterface("AppServices"));
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("migrated", true).apply();
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("https://brironia.local/index.html", shadowOf(again.web).getLastLoadedUrl());
  }

  @Test public void servesAssetsWithRanges() throws Exception {
    WebResourceResponse page = fetch("https://brironia.local/index.html", null);
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    // Content-Length must equal the bytes the body stream actually offers.
    int length = Integer.parseInt(page.getResponseHeaders().get("Content-Length"));
    assertEquals(length, page.getData().available());

    // "bytes=-5" is a suffix range, asking for the last five bytes: for an asset of n bytes the
    // answer must be 206 with "bytes (n-5)-(n-1)/n", e.g. n = 120 gives "bytes 115-119/120", and a
    // body of exactly five bytes.
    WebResourceResponse part = fetch("https://brironia.local/distribution.json", "bytes=-5");
    assertEquals(206, part.getStatusCode());
    assertEquals("application/octet-stream", part.getMimeType());
    int size = activity.getAssets().open("distribution.json").available();
    assertEquals("bytes " + (size - 5) + "-" + (size - 1) + "/" + size,
        part.getResponseHeaders().get("Content-Range"));
    assertEquals(5, part.getData().available());
    // A start offset beyond the end of the asset must give 416 rather than an empty or full body.
    assertEquals(416, fetch("https://brironia.local/index.html", "bytes=99999999-").getStatusCode());
    // A path climbing out with "..", the bare origin and an absent asset must all give 404.
    for (String path : new String[] {"../index.html", "", "missing.js"}) {
      assertEquals(404, fetch("https://brironia.local/" + path, null).getStatusCode());
    }
  }

  /**
   * A foreign host gets a 403 "Blocked" response instead of null, since null would let the WebView
   * fetch it itself; a data URL is left to the WebView with null. Navigating to another host is
   * taken over (true), while the origin's own page with a fragment is left to load (false).
   */
  @Test public void blocksEverythingOutsideTheOrigin() {
    WebResourceResponse blocked = fetch("https://example.com/x.js", null);
    assertEquals(403, blocked.getStatusCode());
    assertEquals("Blocked", blocked.getReasonPhrase());
    assertNull(fetch("data:text/plain,x", null));
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(
        activity.web, get("https://example.com/", null)));
    assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(
        activity.web, get("https://brironia.local/index.html#a", null)));
  }

  @Test public void migratesTheFileOriginStorage() {
    // Finishing the file page must run a script that names the stored keys, among them
    // 'brironia-next-number'.
    web.getWebViewClient().onPageFinished(activity.web, "file:///android_asset/index.html");
    assertTrue(web.getLastEvaluatedJavascript().contains("'brironia-next-number'"));
    // evaluateJavascript delivers its result as a JSON string literal wrapping the object, so the
    // activity must unescape it once; afterwards the origin page is loaded, migration() hands the
    // inner object to the page, and the migrated flag keeps later launches off the file page.
    web.getLastEvaluatedJavascriptCallback()
        .onReceiveValue("\"{\\\"brironia-v1\\\":\\\"[1]\\\",\\\"brironia-v2\\\":null}\"");
    assertEquals("https://brironia.local/index.html", web.getLastLoadedUrl());
    MainActivity.Bridge bridge = (MainActivity.Bridge) web.getJavascriptInterface("Android");
    assertEquals("{\"brironia-v1\":\"[1]\",\"brironia-v2\":null}", bridge.migration());
    assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("migrated", false));
  }

  @Test public void picksVideosAndAnswersACancelWithNull() {
    // A one-element array lets the anonymous callback store what it receives.
    final Uri[][] picked = new Uri[1][];
    ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
      public void onReceiveValue(Uri[] value) { picked[0] = value; }
    };
    ShadowActivity shadow = shadowOf(activity);
    // Returning true means the activity now owns the callback; it must open documents filtered to
    // video with multiple selection, under request code 7.
    assertTrue(web.getWebChromeClient().onShowFileChooser(activity.web, callback, null));
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(7, started.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
    assertEquals("video/*", started.intent.getType());
    assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Several picks arrive as ClipData rather than getData, and every URI must reach the callback
    // in order.
    Intent data = new Intent();
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://v/1"));
    clip.addItem(new ClipData.Item(Uri.parse("content://v/2")));
    data.setClipData(clip);
    shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
    assertEquals(2, picked[0].length);
    assertEquals("content://v/2", picked[0][1].toString());

    // A cancelled second chooser with no data must still answer the callback, with null, which is
    // how a cancel is reported.
    web.getWebChromeClient().onShowFileChooser(activity.web, callback, null);
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertNull(picked[0]);
  }

  /**
   * Back, pause and resume reach the page as guarded calls, so a page lacking those functions
   * throws nothing; on resume, syncMedia runs before the optional onAppResume.
   */
  @Test public void handsBackPauseAndResumeToThePage() {
    activity.onBackPressed();
    assertEquals("if(window.goBack)goBack()", web.getLastEvaluatedJavascript());
    controller.pause();
    assertEquals("if(window.pauseMedia)pauseMedia()", web.getLastEvaluatedJavascript());
    controller.resume();
    assertTrue(web.getLastEvaluatedJavascript().contains("syncMedia();if(window.onAppResume)"));
  }

  /**
   * The first choice is the cast settings screen; Robolectric records the intent even though
   * nothing resolves it.
   */
  @Test public void connectOpensCastSettingsElseGeneralSettingsWithAHint() {
    MainActivity.Bridge bridge = (MainActivity.Bridge) web.getJavascriptInterface("Android");
    bridge.connect();
    assertEquals("android.settings.CAST_SETTINGS",
        shadowOf(activity).getNextStartedActivity().getAction());

    // With checkActivities(true), starting an intent that no activity resolves throws, and only
    // general settings is registered here, so connect must fall back to it and explain the step in
    // a toast.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_SETTINGS), new android.content.pm.ResolveInfo());
    shadowOf(activity.getApplication()).checkActivities(true);
    bridge.connect();
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(ShadowToast.getTextOfLatestToast().contains("Smart View"));
  }
}
