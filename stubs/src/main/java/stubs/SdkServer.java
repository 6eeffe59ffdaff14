/*
 * SdkServer: a stand-in for MangoSdk's servers, not the real ones. It is written from their callers
 * (MangoSdk and the Sample plug-in) and serves the SDK server's connect, init, keepEx and clientBill,
 * and Sample's pay server charge/sample, for the games in games.properties beside it. JDK only.
 *
 * The code's https URLs stay as written: the JVM's https.proxyHost/https.proxyPort point them at the
 * port that start returns, which tunnels each CONNECT to an HTTPS server on 127.0.0.1. Its key and
 * certificate (for the code's two host names) are made by the JDK's keytool at start; clients
 * trust it through context(). Requests are routed by path. Every SDK answer is URL-encoded JSON
 * {"code", "message", "data"}; code 200 is success. charge/sample is a billing stand-in: it answers
 * unpaid until a test's own call to allowPayments lets payments through.
 *
 * By hand: java -cp stubs/target/classes stubs.SdkServer <port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SdkServer {

    private static final int OK = 200;
    private static final int ERROR = 400;
    private static final Properties GAMES = new Properties();
    /** Kept orders: orderId to the packageId that kept it. */
    private static final Map<String, String> ORDERS = new ConcurrentHashMap<>();
    private static volatile boolean paymentsAllowed = false;

    static {
        try (InputStream in = SdkServer.class.getResourceAsStream("games.properties")) {
            GAMES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext context;

    /** Starts the HTTPS server and its tunnel; returns the tunnel's port, the clients' proxy port. */
    public static int start(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context()));
        server.createContext("/sdk/", SdkServer::handle);
        server.start();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> tunnel(client, server.getAddress().getPort()));
            }
        });
        return proxy.getLocalPort();
    }

    /** The server's key, which its clients also trust. */
    public static synchronized SSLContext context() throws Exception {
        if (context == null) {
            Path store = Files.createTempFile("sdkserver", ".p12");
            Files.delete(store);
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "sdkserver", "-keyalg", "RSA", "-validity", "1", "-dname", "CN=SdkServer",
                    "-ext", "SAN=dns:portal.sdk-server.example,dns:sdk.stg.example",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "sdkserver").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, "sdkserver".toCharArray());
            }
            Files.delete(store);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "sdkserver".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        }
        return context;
    }

    /** Reads a CONNECT request's head, answers it, then copies bytes both ways. */
    private static void tunnel(Socket client, int port) throws Exception {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = c.getInputStream();
            String head = "";
            while (!head.endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head += (char) b;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = daemon(() -> {
                in.transferTo(server.getOutputStream());
                server.shutdownOutput();
            });
            server.getInputStream().transferTo(c.getOutputStream());
            up.join();
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private static Thread daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // a closed connection ends its copy
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Lets charge/sample answer success for kept orders, or stops it. Only tests call this. */
    public static void allowPayments(boolean allowed) {
        paymentsAllowed = allowed;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("SdkServer's https proxy listening on 127.0.0.1:" + start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/sdk/";
        String body;
        switch (exchange.getRequestURI().getPath()) {
            case "/sdk/connect":
                body = connect(params.get("packageId"), base);
                break;
            case "/sdk/init":
                body = init(params.get("packageId"));
                break;
            case "/sdk/keepEx":
                body = keepEx(params);
                break;
            case "/sdk/clientBill":
                body = clientBill(parseJson(params.getOrDefault("data", "")));
                break;
            case "/sdk/charge/sample":
                String orderId = params.get("orderid");
                body = paymentsAllowed && orderId != null && ORDERS.containsKey(orderId) ? "success" : "unpaid";
                break;
            default:
                body = answer(404, "not found", "{}");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String connect(String packageId, String base) {
        if (!isGame(packageId)) {
            return unknownGame();
        }
        return answer(OK, "ok", String.format("{\"status\":%s,\"loginServer\":%s,\"payServer\":%s}",
                quote(game(packageId, "status")), quote(base), quote(base)));
    }

    private static String init(String packageId) {
        if (!isGame(packageId)) {
            return unknownGame();
        }
        return answer(OK, "ok", String.format("{\"appSecret\":%s,\"channelLabel\":%s,\"paybackUrl\":%s,\"channelConfig\":%s}",
                quote(game(packageId, "appSecret")), quote(game(packageId, "channelLabel")),
                quote(game(packageId, "paybackUrl")), game(packageId, "channelConfig")));
    }

    private static String keepEx(Map<String, String> params) {
        String packageId = params.get("packageId");
        String orderId = params.get("orderId");
        if (!isGame(packageId)) {
            return unknownGame();
        }
        String expected = md5(String.format("exInfo=%s&orderId=%s&packageId=%s%s",
                params.get("exInfo"), orderId, packageId, game(packageId, "appSecret")));
        if (orderId == null || !expected.equals(params.get("sign"))) {
            return answer(ERROR, "签名错误", "{}");
        }
        ORDERS.put(orderId, packageId);
        return answer(OK, "ok", "{}");
    }

    private static String clientBill(Map<String, String> bill) {
        String packageId = ORDERS.get(bill.getOrDefault("gameBillNum", ""));
        if (packageId == null) {
            return answer(ERROR, "订单不存在", "{}");
        }
        // The sign covers every other non-empty field, sorted by key, followed by the game's secret.
        TreeMap<String, String> fields = new TreeMap<>(bill);
        fields.remove("sign");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (!field.getValue().isEmpty()) {
                sb.append(sb.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        if (!md5(sb + game(packageId, "appSecret")).equals(bill.get("sign"))) {
            return answer(ERROR, "签名错误", "{}");
        }
        return answer(OK, "ok", "{}");
    }

    private static boolean isGame(String packageId) {
        return packageId != null && GAMES.containsKey(packageId + ".appSecret");
    }

    private static String game(String packageId, String key) {
        return GAMES.getProperty(packageId + "." + key, "");
    }

    private static String unknownGame() {
        return answer(ERROR, "未知的游戏", "{}");
    }

    private static String answer(int code, String message, String data) {
        String json = String.format("{\"code\":%d,\"message\":%s,\"data\":%s}", code, quote(message), data);
        return URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static final Pattern JSON_FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]*))");

    /** Reads a flat JSON object of string and number fields, as the SDK's bill is. */
    private static Map<String, String> parseJson(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(json);
        while (m.find()) {
            map.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        }
        return map;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                default: sb.append(e);
            }
        }
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
