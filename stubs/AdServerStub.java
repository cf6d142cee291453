/*
 * Stand-in for the GarviZo ad server: not the real ad service, only enough of it for the
 * tests and the README's example run. It uses only the JDK.
 *
 *   java stubs/AdServerStub.java <port> <ads file>
 *
 * The ads file is JSON: placement id -> a list of ads, each in the answer format of the
 * README. /mserve.php answers a placement's ads in turn, one per request (with status ok,
 * unless the ad gives its own status), or an error for an unknown placement; a path under /track is logged; any other path is the file of that
 * name beside the ads file, or 404, also for a request that asks for a size (w, h).
 * Runs reach it through http.proxyHost/Port and, for https, https.proxyHost/Port: a tunnel
 * to its TLS side, whose certificate (made by the JDK's keytool) is for the ad server hosts.
 * So the SDK keeps its URLs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServerStub {

    /** Each request as http(s)://host/path?query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static SSLContext tls;

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final File folder;
    private final Map<String, List<String>> ads = new HashMap<>();
    private final Map<String, Integer> served = new HashMap<>();

    public AdServerStub(int port, File adsFile) throws IOException {
        folder = adsFile.getAbsoluteFile().getParentFile();
        readAds(new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        tlsServer.createContext("/", this::handle);
        tlsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::passConnections);
    }

    public static void main(String[] args) throws IOException {
        AdServerStub stub = new AdServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ad server stand-in on 127.0.0.1:" + stub.port() + ", https tunnel on port " + stub.tunnel.getLocalPort());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
        }
    }

    /** Sends this JVM's HTTP requests through the stand-in. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Answers each CONNECT and then passes its bytes both ways to the TLS side. */
    private void passConnections() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                for (int c, newlines = 0; newlines < 2 && (c = in.read()) != -1; ) {
                    if (c == '\n') newlines++;
                    else if (c != '\r') newlines = 0;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket side = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort());
                daemon(() -> pipe(client, side));
                daemon(() -> pipe(side, client));
            } catch (IOException e) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /** A TLS context whose one key and trusted certificate are for the ad server hosts. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        File store = new File(System.getProperty("java.io.tmpdir"), "ad-server-stub-" + ProcessHandle.current().pid() + ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "stand-in".toCharArray();
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "RSA", "-alias", "ad-server", "-dname", "CN=serve.adserver.example", "-validity", "2",
                    "-ext", "SAN=dns:serve.adserver.example,dns:dev.serve.adserver.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String request = (exchange instanceof HttpsExchange ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host") + path + (query == null ? "" : "?" + query);
        requests.add(request);
        System.out.println("ad server: " + request);

        Map<String, String> params = new HashMap<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0) params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
        }

        byte[] body = new byte[0];
        int status = 200;
        File file = new File(folder, path);
        if (path.equals("/mserve.php")) {
            body = answer(params.get("pid")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (!path.startsWith("/track")) {
            if (file.isFile() && !params.containsKey("w") && !params.containsKey("h")) body = Files.readAllBytes(file.toPath());
            else status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String pid) {
        List<String> list = ads.get(pid);
        if (list == null || list.isEmpty()) return "{\"status\": \"error\", \"error\": \"no ads for placement " + pid + "\"}";

        int n = served.getOrDefault(pid, 0);
        served.put(pid, n + 1);
        String ad = list.get(n % list.size());
        return ad.contains("\"status\"") ? ad : "{\"status\": \"ok\", " + ad.substring(1);
    }

    /** Reads {"pid": [{ad}, ...], ...} into each placement's ads, as JSON texts. */
    private void readAds(String json) {
        int i = json.indexOf('{') + 1;
        for (int key; (key = json.indexOf('"', i)) != -1; i++) {
            i = skip(json, key);
            List<String> list = new ArrayList<>();
            ads.put(json.substring(key + 1, i - 1), list);
            i = json.indexOf('[', i) + 1;
            while (true) {
                while (",: \t\r\n".indexOf(json.charAt(i)) != -1) i++;
                if (json.charAt(i) == ']') break;
                int end = skip(json, i);
                list.add(json.substring(i, end));
                i = end;
            }
        }
    }

    /** Returns the index just past the JSON string, object or array that starts at i. */
    private static int skip(String json, int i) {
        if (json.charAt(i) == '"') {
            for (i++; json.charAt(i) != '"'; i++) {
                if (json.charAt(i) == '\\') i++;
            }
            return i + 1;
        }
        int depth = 0;
        do {
            char c = json.charAt(i);
            if (c == '"') {
                i = skip(json, i);
                continue;
            }
            if (c == '{' || c == '[') depth++;
            if (c == '}' || c == ']') depth--;
            i++;
        } while (depth > 0);
        return i;
    }
}
