// Stand-in for the licence and update server, which can't be had here. It always refuses: it signs
// nothing and holds no key that could sign an entitlement. It serves https://localhost:8443 with
// the certificate that the build makes at target/localhost.p12. Start: java stubs/LicenceServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenceServer {
  static final Map<String, String> ACTIONS = Map.of("trial", "Der Testzeitraum",
      "activate", "Die Aktivierung", "refresh", "Die Aktualisierung der Lizenz",
      "deactivate", "Die Deaktivierung", "update", "Die Update-Suche");

  public static void main(String[] args) throws Exception {
    char[] password = "brironia".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("target/localhost.p12")) {
      keys.load(input, password);
    }
    KeyManagerFactory factory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", LicenceServer::handle);
    server.start();
    System.out.println("Licence server stand-in on https://localhost:8443/, refusing everything");
  }

  /** True when the body names key with a non-empty string value. */
  static boolean has(String body, String key) {
    return Pattern.compile("\"" + key + "\"\\s*:\\s*\"[^\"]+\"").matcher(body).find();
  }

  static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String action = ACTIONS.get(path.startsWith("/v1/") ? path.substring(4) : "");
    int status = 404;
    String error = "Unbekannte Adresse";
    if (action != null && exchange.getRequestMethod().equals("POST")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      status = has(body, "device") && has(body, "nonce") ? 403 : 400;
      error = status == 400 ? "Anfrage ohne Gerät oder Nonce"
          : action + " wurde abgelehnt: dieser Lizenzserver ist ein Platzhalter.";
    }
    byte[] reply = ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, reply.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(reply);
    }
  }
}
