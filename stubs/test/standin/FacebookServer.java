// Stand-in for Facebook's servers, for the start class and the tests: one HTTPS server on this
// machine's port 443 answering graph.facebook.com (with and without the /v2.2 prefix) and
// api.facebook.com/restserver.php (the "method" parameter names the path) from an in-memory graph.
// POST node/edge stores an object made of the posted fields (a multipart file counts as a field: an image by its size)
// and returns its new id; GET node/edge lists that edge as {"data":[...]}; GET node returns the
// object. The JVM reaches it through the build's hosts file and trust store only.
package standin;

import com.android.okhttp.HttpsHandler;
import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookServer {

    private static final Map<String, JSONObject> sObjects = new HashMap<>();
    private static final Map<String, JSONArray> sEdges = new HashMap<>();
    private static HttpsServer sServer;

    public static synchronized void start() throws Exception {
        if (sServer != null) return;
        char[] password = System.getProperty("tls.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("tls.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        // Android's HTTP stack reads the negotiated protocol, so the server names it (ALPN).
        sServer.setHttpsConfigurator(new HttpsConfigurator(tls) {
            public void configure(HttpsParameters params) {
                SSLParameters alpn = tls.getDefaultSSLParameters();
                alpn.setApplicationProtocols(new String[] {"http/1.1"});
                params.setSSLParameters(alpn);
            }
        });
        sServer.createContext("/", FacebookServer::handle);
        sServer.start();
        // Android's own HTTP stack, as on a device: the JDK's refuses the SDK's chunked GETs.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new HttpsHandler() : null);
    }

    /** The objects stored under path (an edge such as "me/albums"). */
    public static synchronized JSONArray edge(String path) {
        return sEdges.computeIfAbsent(path, key -> new JSONArray());
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        readForm(exchange.getRequestURI().getRawQuery(), fields);
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (raw.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        }
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            readMultipart(body, "--" + type.replaceFirst(".*boundary=", ""), fields);
        } else {
            readForm(body, fields);
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(v2\\.2/)?", "");
        String method = exchange.getRequestMethod();
        if (path.equals("restserver.php")) {
            path = fields.remove("method");
        } else if (fields.containsKey("method")) {
            method = fields.remove("method").toUpperCase();
        }
        fields.remove("access_token");
        fields.remove("format");
        byte[] answer;
        try {
            answer = answer(method, path, fields).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
        } catch (Exception e) {
            answer = ("{\"error\":{\"message\":" + JSONObject.quote(e.toString()) + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, answer.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static synchronized String answer(String method, String path, Map<String, String> fields) throws Exception {
        if (method.equals("POST")) {
            String id = String.valueOf(sObjects.size() + 1);
            JSONObject object = new JSONObject(fields).put("id", id);
            sObjects.put(id, object);
            edge(path).put(object);
            return new JSONObject().put("id", id).toString();
        }
        if (sObjects.containsKey(path)) return sObjects.get(path).toString();
        if (path.contains("/")) return new JSONObject().put("data", edge(path)).toString();
        return new JSONObject().put("id", path).toString();
    }

    private static void readForm(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void readMultipart(String body, String boundary, Map<String, String> fields) {
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.contains("name=\"")) continue;
            String head = part.substring(0, split);
            String name = head.replaceFirst("(?s).*?name=\"([^\"]*)\".*", "$1");
            String value = part.substring(split + 4, part.length() - 2);
            fields.put(name, head.contains("Content-Type: image/") ? value.length() + " bytes"
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
