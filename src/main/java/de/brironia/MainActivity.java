/*
 * Hosts the bundled web app in a full-screen WebView. Its assets are served from a fixed https
 * origin through shouldInterceptRequest, with an in-memory cache and byte-range support, and every
 * other http or https request gets a 403. Two JavaScript bridges are attached: AppServices, and
 * the inner Bridge for cast settings and migrated storage. On the first launch the page loads from
 * the file asset URL so that four localStorage keys can be copied into preferences; then the https
 * origin is loaded, and the "migrated" flag sends later launches there directly. Back, pause and
 * resume events go to optional page functions, and the file chooser returns picked videos.
 */
package de.brironia;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Full-screen shell around the bundled HTML app.
 */
public class MainActivity extends Activity {
  /**
   * This host is never contacted over the network; requests to it are answered from the APK
   * assets.
   */
  static final String ORIGIN = "https://brironia.local/";

  WebView web;
  /**
   * The pending file-chooser callback; it must be answered once, and null means cancelled.
   */
  ValueCallback<Uri[]> chooser;
  /**
   * Full asset bytes keyed by path without the leading slash, filled on first request and guarded
   * by the synchronized asset method.
   */
  final Map<String, byte[]> cache = new HashMap<String, byte[]>();

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    web = new WebView(this);
    setContentView(web);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    web.setBackgroundColor(Color.BLACK);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    web.addJavascriptInterface(new Bridge(), "Android");
    try {
      // The AppServices constructor reads distribution.json, so a missing or broken config stops
      // startup here instead of running unconfigured.
      web.addJavascriptInterface(new AppServices(this, web), "AppServices");
    } catch (Exception error) {
      throw new IllegalStateException("App-Konfiguration fehlt", error);
    }

    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        // Only the file-URL load migrates; the follow-up https load does not match, so the step
        // runs once per migration launch.
        if (url.equals("file:///android_asset/index.html")) {
          // Carry the old file-origin localStorage over to the new origin once.
          String keys = "['brironia-v1','brironia-v2'," +
              "'brironia-audio','brironia-next-number']";
          String js = "JSON.stringify(Object.fromEntries(" + keys +
              ".map(k=>[k,localStorage.getItem(k)])))";
          view.evaluateJavascript(js, new ValueCallback<String>() {
            @Override public void onReceiveValue(String raw) {
              try {
                // evaluateJavascript delivers the result as a JSON-encoded string literal, so
                // wrapping it in brackets and reading element 0 unescapes it back to the object
                // text.
                String stored = new JSONArray("[" + raw + "]").getString(0);
                getPreferences(Context.MODE_PRIVATE).edit()
                    .putString("migration", stored).putBoolean("migrated", true).apply();
              } catch (Exception ignored) {}
              // Loads the new origin even if saving failed; then "migrated" stays false and the
              // next launch migrates again.
              web.loadUrl(ORIGIN + "index.html");
            }
          });
        }
      }

      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if ("https".equals(url.getScheme()) && "brironia.local".equals(url.getHost())) {
          String range = null;
          // Header names can arrive in any case, so Range is matched case-insensitively.
          for (Map.Entry<String, String> e : request.getRequestHeaders().entrySet()) {
            if (e.getKey().equalsIgnoreCase("Range")) range = e.getValue();
          }
          return asset(url.getPath(), range);
        }
        if ("http".equals(url.getScheme()) || "https".equals(url.getScheme())) {
          // Non-http schemes such as data: or blob: return null and are left to the WebView
          // itself.
          return response("text/plain", 403, "Blocked", new byte[0], 0, 0, null);
        }
        return null;
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels navigation to any address outside ORIGIN; nothing external is
        // opened.
        return !request.getUrl().toString().startsWith(ORIGIN);
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view,
          ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An earlier unanswered callback is cancelled first, so no page request is left waiting.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(intent, 7); }
        catch (Exception error) { chooser.onReceiveValue(null); chooser = null; }
        return true;
      }
    });
    web.loadUrl(getPreferences(Context.MODE_PRIVATE).getBoolean("migrated", false)
        ? ORIGIN + "index.html" : "file:///android_asset/index.html");
  }

  /**
   * Serves one asset and honours a single range in the form bytes=a-b, bytes=a- or bytes=-n. For a
   * 1000-byte file, "bytes=100-199" gives 206 with Content-Range bytes 100-199/1000; "bytes=-300"
   * gives 700-999; "bytes=900-5000" clamps to 900-999. A start past the end gives 416. A parse or
   * open failure, a path containing ".." or the bare root gives 404. It is synchronized because
   * WebView calls the interceptor on background threads.
   */
  synchronized WebResourceResponse asset(String path, String range) {
    try {
      String name = path.substring(1);
      if (name.contains("..") || name.length() == 0) throw new IOException();
      byte[] bytes = cache.get(name);
      if (bytes == null) {
        InputStream input = getAssets().open(name);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        input.close();
        bytes = output.toByteArray();
        cache.put(name, bytes);
      }
      String type = name.endsWith(".html") ? "text/html" :
          name.endsWith(".js") ? "application/javascript" :
          name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".jpg") ? "image/jpeg" :
          "application/octet-stream";
      int status = 200, start = 0, end = bytes.length - 1;
      String reason = "OK";
      if (range != null && range.startsWith("bytes=")) {
        String[] part = range.substring(6).split("-", -1);
        if (part[0].length() > 0) {
          start = Integer.parseInt(part[0]);
          if (part.length > 1 && part[1].length() > 0) end = Math.min(end, Integer.parseInt(part[1]));
        } else {
          start = Math.max(0, bytes.length - Integer.parseInt(part[1]));
        }
        if (start > end || start < 0) return response(type, 416, "Range Not Satisfiable", new byte[0], 0, 0, null);
        status = 206;
        reason = "Partial Content";
      }
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("Accept-Ranges", "bytes");
      headers.put("Content-Length", String.valueOf(end - start + 1));
      if (status == 206) headers.put("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
      return response(type, status, reason, bytes, start, end - start + 1, headers);
    } catch (Exception ignored) {
      return response("text/plain", 404, "Not Found", new byte[0], 0, 0, null);
    }
  }

  /**
   * A charset is set only for text and JavaScript types. The stream covers just
   * offset..offset+length of the cached array, so range replies share it without copying.
   */
  WebResourceResponse response(String type, int status, String reason, byte[] bytes,
      int offset, int length, Map<String, String> headers) {
    return new WebResourceResponse(type,
        type.startsWith("text") || type.contains("javascript") ? "UTF-8" : null,
        status, reason, headers == null ? new HashMap<String, String>() : headers,
        new ByteArrayInputStream(bytes, offset, length));
  }

  /**
   * A multi-select result arrives as ClipData and a single pick arrives in getData. A cancel or
   * empty result sends null, which the page sees as cancelled.
   */
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (code != 7 || chooser == null) return;
    Uri[] uris = null;
    if (result == RESULT_OK && data != null) {
      ClipData clip = data.getClipData();
      if (clip != null) {
        uris = new Uri[clip.getItemCount()];
        for (int index = 0; index < uris.length; index++) uris[index] = clip.getItemAt(index).getUri();
      } else if (data.getData() != null) uris = new Uri[] { data.getData() };
    }
    chooser.onReceiveValue(uris);
    chooser = null;
  }

  /**
   * Back never finishes the activity here; the page's goBack decides, and without one nothing
   * happens.
   */
  @Override public void onBackPressed() {
    web.evaluateJavascript("if(window.goBack)goBack()", null);
  }

  @Override protected void onPause() {
    super.onPause();
    web.evaluateJavascript("if(window.pauseMedia)pauseMedia()", null);
  }

  @Override protected void onResume() {
    super.onResume();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    if (web != null) web.evaluateJavascript("if(window.syncMedia)syncMedia();if(window.onAppResume)onAppResume()", null);
  }

  @Override protected void onDestroy() {
    web.destroy();
    cache.clear();
    super.onDestroy();
  }

  /**
   * connect tries the cast settings screen first, then the Wi-Fi display screen, and as a last
   * resort shows a hint and opens the general settings. migration returns the saved key map, or
   * "{}" when nothing was migrated.
   */
  public class Bridge {
    @JavascriptInterface public void connect() {
      runOnUiThread(new Runnable() { public void run() {
        try {
          startActivity(new Intent("android.settings.CAST_SETTINGS"));
        } catch (Exception first) {
          try {
            startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
          } catch (Exception second) {
            Toast.makeText(MainActivity.this,
                "Schnelleinstellungen öffnen und Smart View auswählen.",
                Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_SETTINGS));
          }
        }
      }});
    }

    @JavascriptInterface public String migration() {
      return getPreferences(Context.MODE_PRIVATE).getString("migration", "{}");
    }
  }
}
