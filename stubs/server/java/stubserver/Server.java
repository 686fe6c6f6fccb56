/*
 * stubs/server: a small working replacement for the company's PHP back end (AM6.2.php and the scripts
 * beside it under /ActivityManager/), which can't be had. It answers the app over HTTPS on every host
 * name the app uses (stubs/server/hosts points them at this machine), keeps what the app saves for the
 * run, and answers from what it holds, starting from the seed data in stubs/server/seed.json
 * (what it holds is written to <data dir>/store.json after each request).
 *
 * java stubserver.Server <ip> <port> <keystore.p12> <keystore password> <seed.json> <data dir>
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {

    /** Answers one request to a script: returns what is sent back as JSON. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A request's parameters (query string, last value wins) and the host it was sent to. */
    public static class Request {
        public final Map<String, String> params;
        public final String host;

        Request(Map<String, String> params, String host) {
            this.params = params;
            this.host = host;
        }

        /** The parameter, or "" when it was not sent. */
        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** Free text the app sent with & replaced by ~, turned back. */
        public String text(String name) {
            return get(name).replace('~', '&');
        }
    }

    /** AM6.2.php's answers, by flag. */
    static final Map<String, Handler> flags = new HashMap<>();
    /** The other scripts' answers, by file name (GenerateDigitalSamplesForTrunk.php, ...). */
    static final Map<String, Handler> scripts = new HashMap<>();
    /** CRtoPDF.php's answers, by action. */
    static final Map<String, Handler> pdfActions = new HashMap<>();

    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    static Store store;
    /** Where the server writes the files it then serves (reports, images) and its outbox. */
    static File dataDir;

    public static void main(String[] args) throws Exception {
        String ip = args[0];
        int port = Integer.parseInt(args[1]);
        dataDir = new File(args[5]);
        dataDir.mkdirs();
        store = new Store(new File(args[4]));
        Devices.register();
        Tasks.register();
        Activities.register();
        Documents.register();
        ActivityList.register();
        Certificates.register();
        Reports.register();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[2])) {
            keys.load(in, args[3].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[3].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // the app sends everything, photos included, in the request line: let it be as long as that
        System.setProperty("sun.net.httpserver.maxReqHeaderSize", "268435456");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stubs/server listening on " + ip + ":" + port);
    }

    /** The folder for files served under /ActivityManager/&lt;path&gt;. */
    static File www(String path) {
        return new File(dataDir, "www/ActivityManager/" + path);
    }

    static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            Request request = new Request(query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst("Host"));
            Handler handler = null;
            if (path.equals("/ActivityManager/AM6.2.php")) {
                handler = flags.get(request.get("flag"));
            } else if (path.startsWith("/ActivityManager/")) {
                handler = script.equals("CRtoPDF.php") ? pdfActions.get(request.get("action")) : scripts.get(script);
            }
            if (handler != null) {
                Object answer;
                synchronized (Server.class) {
                    answer = handler.handle(request);
                    store.save();
                }
                send(exchange, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Files: what the server generated, then the ones it ships with (case as the app asks)
            File file = new File(dataDir, "www" + path);
            if (!file.isFile()) {
                file = new File("stubs/server/www" + path);
            }
            if (!path.contains("..") && file.isFile()) {
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".xls")) return "application/vnd.ms-excel";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Parses a query string as a form would be: + is a space, %xx a byte; a stray % stays as it is. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s.replace('+', ' ');
        }
    }

    /** {"msg": .., "err": ..} as the app's CRUD answers carry it. */
    static Map<String, Object> message(String msg, String err) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("msg", msg);
        m.put("err", err);
        return m;
    }
}
