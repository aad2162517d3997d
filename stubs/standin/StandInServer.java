// Stand-in for the game's servers (not rebuilt here), on 127.0.0.1: the update files of a folder
// (GET /update/<name>, honouring Range), the passport API (POST /api/Login, /sandbox/api/Login)
// and the Google Play pay callback (POST /pay/callback).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts a JDK HttpServer on a cached thread pool as soon as it is constructed, so requests are
 * handled concurrently until stop() is called. Update file requests read the current folder
 * through a volatile field and are logged to a synchronized list before any delay; a Range of the
 * form bytes=a-b or bytes=a- gives a 206 response, with the end clamped to the last byte of the
 * file. The login and pay callback handlers are synchronized on the server, because they share the
 * account maps and the set of paid store orders. Login registers an unknown name on first use,
 * giving ids from 10001 upward. The pay callback returns 0 only once per ThirdOrderId, and only
 * when Sign equals the MD5 hex of OrderId, ThirdOrderId, Puid, Price, Gamecoins and the salt,
 * joined in that order.
 */
public class StandInServer {
    /** The salt the pay callback's Sign is made with. */
    public static final String PAY_SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    private static final String[] PAY_FIELDS = {"OrderId", "ThirdOrderId", "Puid", "ServerId", "AccountId",
        "Gamecoins", "ProductId", "Price", "Gamecode", "Sign"};
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private volatile File updateFolder;
    /** Passport accounts: user name to password MD5, and to user id. */
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> userIds = new HashMap<String, String>();
    private final Set<String> paidOrders = new HashSet<String>();
    /** Every update file request, as "name" or "name bytes=a-b", oldest first. */
    public final List<String> fileRequests = Collections.synchronizedList(new ArrayList<String>());
    private volatile long rangeDelayMillis;
    /** Every pay callback's fields, oldest first. */
    public final List<Map<String, String>> payRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public StandInServer(int port, File updateFolder) throws IOException {
        this.updateFolder = updateFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/update/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        HttpHandler login = new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, login(form(exchange, true)));
            }
        };
        server.createContext("/api/Login", login);
        server.createContext("/sandbox/api/Login", login);
        server.createContext("/pay/callback", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "{\"result\":" + payCallback(form(exchange, false)) + "}");
            }
        });
        server.start();
    }

    /** Serves the update files of another folder from now on. */
    public void setUpdateFolder(File updateFolder) {
        this.updateFolder = updateFolder;
    }

    /** Answers each ranged update file request this much later, as a slow network would. */
    public void setRangeDelayMillis(long millis) {
        rangeDelayMillis = millis;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/update/".length());
        File file = new File(updateFolder, name);
        if (name.contains("..") || !file.isFile()) {
            reply(exchange, 404, "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        fileRequests.add(range == null ? name : name + " " + range);
        if (range != null && rangeDelayMillis > 0) {
            try {
                Thread.sleep(rangeDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (m.group(2).length() > 0) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[(int) Math.max(0, end - start + 1)];
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            in.readFully(body);
        } finally {
            in.close();
        }
        try {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (IOException e) {
            // the client read the headers only (a size check)
        } finally {
            exchange.close();
        }
    }

    /**
     * A new name with a password is registered; a known name needs the same password (MD5).
     */
    private synchronized String login(Map<String, String> form) {
        String name = form.get("UserName");
        String password = form.get("Password");
        if (name == null || name.length() == 0 || password == null || password.length() == 0
                || password.equals(md5(""))) {
            return "{\"Message\":\"Please enter your user name and password\"}";
        }
        if (passwords.containsKey(name) && !passwords.get(name).equals(password)) {
            return "{\"Message\":\"Wrong user name or password\"}";
        }
        if (!passwords.containsKey(name)) {
            passwords.put(name, password);
            userIds.put(name, String.valueOf(10000 + userIds.size() + 1));
        }
        String uid = userIds.get(name);
        String token = UUID.randomUUID().toString();
        return "{\"UId\":\"" + uid + "\",\"Token\":\"" + token + "\",\"ChangedPassword\":\"1\",\"BindType\":\"1\","
                + "\"UserType\":\"1\",\"Sign\":\"" + md5(uid + token) + "\"}";
    }

    /**
     * 0 accepted, 1 a field missing, 3 a wrong Sign, 4 the store order was paid before.
     */
    private synchronized int payCallback(Map<String, String> form) {
        payRequests.add(form);
        for (String field : PAY_FIELDS) {
            if (form.get(field) == null || form.get(field).length() == 0) {
                return 1;
            }
        }
        String sign = md5(form.get("OrderId") + form.get("ThirdOrderId") + form.get("Puid") + form.get("Price")
                + form.get("Gamecoins") + PAY_SIGN_SALT);
        if (!sign.equals(form.get("Sign"))) {
            return 3;
        }
        return paidOrders.add(form.get("ThirdOrderId")) ? 0 : 4;
    }

    /**
     * The form fields of a POST body, URL-decoded when encoded (the pay callback's body is sent
     * as it is).
     */
    private static Map<String, String> form(HttpExchange exchange, boolean encoded) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                form.put(pair.substring(0, eq), encoded ? URLDecoder.decode(value, "UTF-8") : value);
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
