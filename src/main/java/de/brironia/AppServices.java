/*
 * Gives the page in the WebView native access to a device id, license state, links, the clipboard,
 * feedback mail and a signed request channel to a license and update server. The constructor loads
 * a bundled JSON config, and its apiBase and publicKey gate every server call. request posts to
 * apiBase on a background thread and passes the reply through verify, which checks the RSA
 * signature, purpose, app and device. It then checks the nonce, stores the accepted entitlement or
 * update URL in shared preferences, and answers through window.onServiceResult in the page. status
 * re-verifies the stored entitlement on every call and compares its expiry with trustedNow, which
 * combines the stored, system and server-anchored clocks.
 */
package de.brironia;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * Native services exposed to the bundled local HTML page.  Server responses
 * are verified against the configured public key.
 */
public class AppServices {
  final Activity activity;
  final WebView webView;
  /**
   * Holds the install fallback id, the signed entitlement response, verifiedUpdateUrl and the
   * clock anchors lastNow, anchorServer and anchorElapsed.
   */
  final SharedPreferences prefs;
  final JSONObject config;

  /**
   * Throws if distribution.json is missing, is larger than 32 768 bytes or is not a JSON object;
   * MainActivity turns that into a startup failure.
   */
  AppServices(Activity activity, WebView webView) throws Exception {
    this.activity = activity;
    this.webView = webView;
    prefs = activity.getSharedPreferences("projector-services", Context.MODE_PRIVATE);
    InputStream input = activity.getAssets().open("distribution.json");
    config = new JSONObject(read(input, 32_768));
  }

  /**
   * Reads the whole stream as UTF-8 and fails as soon as the running total would pass limit, so
   * the buffer never holds more than limit bytes. A null stream, which getErrorStream returns when
   * there is no body, is rejected before the try; every other path closes the stream.
   */
  static String read(InputStream stream, int limit) throws Exception {
    if (stream == null) throw new java.io.IOException("Server hat keine Antwort geliefert");
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int total = 0;
      int count;
      while ((count = stream.read(buffer)) != -1) {
        if (total + count > limit) {
          throw new java.io.IOException("Antwort zu groß");
        }
        output.write(buffer, 0, count);
        total += count;
      }
      return output.toString("UTF-8");
    } finally {
      stream.close();
    }
  }

  /**
   * Hashes packageName + ":" + ANDROID_ID with SHA-256, so the id is specific to this app. When
   * ANDROID_ID is null, a random UUID is created once and kept under "install". The result is sent
   * with every request and must match the device field of a signed entitlement.
   */
  String device() {
    try {
      String raw = Settings.Secure.getString(
          activity.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (raw == null) {
        raw = prefs.getString("install", null);
        if (raw == null) {
          raw = java.util.UUID.randomUUID().toString();
          prefs.edit().putString("install", raw).apply();
        }
      }
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest((activity.getPackageName() + ":" + raw).getBytes("UTF-8"));
      StringBuilder out = new StringBuilder();
      // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the 32-byte
      // digest becomes 64 characters.
      for (byte item : hash) out.append(String.format("%02x", item & 0xff));
      return out.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  @JavascriptInterface
  public String config() {
    return config.toString();
  }

  /**
   * The signature is checked over the exact decoded payload bytes with the configured X.509 RSA
   * key, and only then are those bytes parsed as JSON. The payload must name the expected purpose
   * and this package. An entitlement must also carry the current device id, so a token copied from
   * another device is refused. A missing field makes getString throw, which callers treat as
   * rejection.
   */
  JSONObject verify(JSONObject signed, String expectedPurpose) throws Exception {
    byte[] payload = Base64.decode(signed.getString("payload"), Base64.DEFAULT);
    byte[] signature = Base64.decode(signed.getString("signature"), Base64.DEFAULT);
    byte[] publicKey = Base64.decode(config.getString("publicKey"), Base64.DEFAULT);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(publicKey)));
    verifier.update(payload);
    if (!verifier.verify(signature))
      throw new Exception("Ungültige Serversignatur");
    JSONObject value = new JSONObject(new String(payload, "UTF-8"));
    if (!expectedPurpose.equals(value.getString("purpose")) ||
          !activity.getPackageName().equals(value.getString("app")))
      throw new Exception("Unpassende Serverantwort");
    if (expectedPurpose.equals("entitlement") &&
          !device().equals(value.getString("device")))
      throw new Exception("Freischaltung gehört zu einem anderen Gerät");
    return value;
  }

  /**
   * Returns epoch seconds as the largest of the stored lastNow, the system clock and the last
   * accepted server time advanced by elapsed realtime. Example: anchorServer 1000, anchorElapsed
   * 50 and elapsedNow 80 give 1030, so setting the system clock back cannot pull the result below
   * 1030. If elapsed realtime is below the anchor, as after a reboot, the server-based term is 0.
   */
  long trustedNow() {
    long systemNow = System.currentTimeMillis() / 1000L;
    long storedNow = prefs.getLong("lastNow", 0);
    long elapsedNow = SystemClock.elapsedRealtime() / 1000L;
    // With no stored anchor the default equals elapsedNow and anchorServer is 0, so the
    // server-based term contributes 0.
    long anchorElapsed = prefs.getLong("anchorElapsed", elapsedNow);
    long anchorServer = prefs.getLong("anchorServer", 0);
    long monotonicNow = elapsedNow >= anchorElapsed
        ? anchorServer + elapsedNow - anchorElapsed : 0;
    long trusted = Math.max(storedNow, Math.max(systemNow, monotonicNow));
    prefs.edit().putLong("lastNow", trusted).apply();
    return trusted;
  }

  /**
   * ownerPreview in the config grants access outright. Otherwise an empty stored entitlement gives
   * "unactivated". A stored one is re-verified on each call and is allowed only when its signed
   * allowed flag is true and expiresAt is 0, meaning no expiry, or is still ahead of trustedNow.
   * Any exception, including a bad signature or another device's token, yields kind "invalid" with
   * allowed false.
   */
  @JavascriptInterface
  public String status() {
    JSONObject result = new JSONObject();
    try {
      boolean owner = config.optBoolean("ownerPreview", false);
      result.put("ownerPreview", owner);
      result.put("configured",
          !config.optString("apiBase").isEmpty() &&
          !config.optString("publicKey").isEmpty());
      // trustedNow also persists its result, so every status call advances lastNow, even for
      // owners.
      result.put("now", trustedNow());
      if (owner) {
        result.put("kind", "owner");
        result.put("allowed", true);
        return result.toString();
      }
      String stored = prefs.getString("entitlement", "");
      if (stored.isEmpty()) {
        result.put("kind", "unactivated");
        result.put("allowed", false);
        return result.toString();
      }
      JSONObject value = verify(new JSONObject(stored), "entitlement");
      long expires = value.optLong("expiresAt", 0);
      result.put("kind", value.getString("kind"));
      result.put("expiresAt", expires);
      result.put("allowed", value.optBoolean("allowed", false) &&
          (expires == 0 || trustedNow() < expires));
    } catch (Exception ignored) {
      try { result.put("kind", "invalid"); result.put("allowed", false); } catch (Exception ignoredToo) {}
    }
    return result.toString();
  }

  /**
   * Posts to the UI thread, because the JavaScript bridge methods and request's worker thread do
   * not run on it.
   */
  void toast(final String message) {
    activity.runOnUiThread(new Runnable() { public void run() {
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }});
  }

  @JavascriptInterface public String diagnostics() {
    JSONObject result = new JSONObject();
    try {
      result.put("appVersion", config.optString("versionName"));
      result.put("android", android.os.Build.VERSION.RELEASE);
      result.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
    } catch (Exception ignored) {}
    return result.toString();
  }

  /**
   * Subject and body are URI-encoded into a mailto link. ACTION_SENDTO targets only apps that
   * handle that scheme, and a toast explains manual sending when none exists.
   */
  @JavascriptInterface public void feedback(final String subject, final String body) {
    final String uri = "mailto:support@app-feedback.example" +
        "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
    activity.runOnUiThread(new Runnable() { public void run() {
      try {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)));
      } catch (Exception error) {
        toast("Keine E-Mail-App gefunden. Bitte den Text kopieren und manuell senden.");
      }
    }});
  }

  @JavascriptInterface public void copyText(final String text) {
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("Projector Cast", text));
    toast("Text kopiert");
  }

  @JavascriptInterface public void openPurchase() {
    openURL(config.optString("purchaseUrl"));
  }

  /**
   * Opens only a URL that request("update") has checked and stored. An empty value fails openURL's
   * check and shows the not-configured toast.
   */
  @JavascriptInterface public void openUpdate() {
    openURL(prefs.getString("verifiedUpdateUrl", ""));
  }

  void openURL(final String value) {
    try {
      Uri uri = Uri.parse(value);
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null ||
          uri.getUserInfo() != null) throw new Exception();
      activity.runOnUiThread(new Runnable() { public void run() {
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
        catch (Exception error) { toast("Kein Browser verfügbar."); }
      }});
    } catch (Exception ignored) {
      toast("Dieser Link ist noch nicht eingerichtet.");
    }
  }

  /**
   * Runs one server call on a new thread and always answers the page by calling
   * onServiceResult(id, result). The result holds either ok true with the verified payload and a
   * fresh status, or ok false with an error message. action must be one of five fixed names and
   * becomes the path segment after /v1/. body must be a JSON object; the device id is added to it.
   */
  @JavascriptInterface
  public void request(final String action, final String body, final String id) {
    new Thread(new Runnable() { public void run() {
      JSONObject result = new JSONObject();
      try {
        String apiBase = config.optString("apiBase", "");
        if (apiBase.isEmpty() || !apiBase.startsWith("https://") ||
            config.optString("publicKey").isEmpty())
          throw new Exception("Lizenz- und Updateserver sind noch nicht eingerichtet.");
        if (!java.util.Arrays.asList("trial", "activate", "refresh", "deactivate",
              "update").contains(action)) throw new Exception("Unbekannte Aktion");
        JSONObject value = new JSONObject(body);
        value.put("device", device());
        if (action.equals("refresh") || action.equals("deactivate")) {
          // The stored entitlement is the whole signed response with payload and signature; when
          // none is stored, an empty object is sent.
          value.put("token", new JSONObject(prefs.getString("entitlement", "{}")));
        }
        URL endpoint = new URL(apiBase.replaceAll("/$", "") + "/v1/" + action);
        HttpURLConnection connection =
            (HttpURLConnection) endpoint.openConnection();
        // Redirects are not followed, so a 3xx reply ends the request with an error instead of
        // reaching another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
          byte[] encoded = value.toString().getBytes("UTF-8");
          connection.setFixedLengthStreamingMode(encoded.length);
          OutputStream output = connection.getOutputStream();
          output.write(encoded);
          output.close();
          int responseCode = connection.getResponseCode();
          // For codes of 400 and above the body comes from the error stream, and its "error" field
          // becomes the message shown to the page.
          InputStream input = responseCode >= 400
              ? connection.getErrorStream() : connection.getInputStream();
          JSONObject response = new JSONObject(read(input, 131_072));
          if (responseCode != 200)
            throw new Exception(response.optString("error", "Server nicht erreichbar"));
          JSONObject payload = verify(response,
              action.equals("update") ? "update" : "entitlement");
          // The nonce the page put into body must come back inside the signed payload, so a signed
          // reply recorded for an earlier request is refused.
          if (!payload.optString("nonce").equals(value.optString("nonce")))
            throw new Exception("Veraltete Serverantwort");
          SharedPreferences.Editor edit = prefs.edit();
          if (action.equals("update")) {
            String apk = payload.optString("apkUrl");
            if (!apk.isEmpty()) {
              // The APK link must be https on the same host as apiBase, with no user info. An
              // empty apkUrl is still stored, replacing any previous link.
              URL updateUrl = new URL(apk);
              if (!"https".equals(updateUrl.getProtocol()) ||
                    !endpoint.getHost().equalsIgnoreCase(updateUrl.getHost()) ||
                    updateUrl.getUserInfo() != null)
                throw new Exception("Update-Adresse passt nicht zum Server");
            }
            edit.putString("verifiedUpdateUrl", apk);
          } else {
            // issuedAt paired with the current elapsed realtime becomes the anchor for trustedNow,
            // and lastNow restarts from server time.
            long issuedAt = payload.getLong("issuedAt");
            edit.putString("entitlement", response.toString())
                .putLong("anchorServer", issuedAt)
                .putLong("anchorElapsed", SystemClock.elapsedRealtime() / 1000L)
                .putLong("lastNow", issuedAt);
          }
          edit.apply();
          result.put("ok", true);
          result.put("data", payload);
          // status re-verifies the entitlement just stored, so the page receives the updated
          // access state together with the payload.
          result.put("status", new JSONObject(status()));
        } finally {
          connection.disconnect();
        }
      } catch (Exception error) {
        try {
          result.put("ok", false);
          result.put("error", error.getMessage() == null ? "Verbindung fehlgeschlagen" : error.getMessage());
        } catch (Exception ignored) {}
      }
      // JSONObject.quote turns id into a JavaScript string literal, and the JSON result is a valid
      // object literal; the call is skipped if the page defines no handler.
      final String js = "window.onServiceResult&&window.onServiceResult(" +
          JSONObject.quote(id) + "," + result.toString() + ")";
      activity.runOnUiThread(new Runnable() { public void run() {
        // evaluateJavascript must run on the UI thread, and it is skipped once the activity is
        // finishing.
        if (!activity.isFinishing()) webView.evaluateJavascript(js, null);
      }});
    }}).start();
  }
}
