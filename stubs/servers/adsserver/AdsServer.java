// A small working replacement for the ads and tokens server that MobileConnect calls
// (http://ads-server.example). It answers what the client asks and reads: connect, token balances
// per device, the full-screen banner with its images and click address, and the more-apps list.
// Whoever starts it hands it the apps, keys, balances, banner and apps list it serves.
package adsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class AdsServer {

    public static class App {
        final String key;
        public String enableTokens = "enable";
        public int startTokens = 0;
        /** null: no banner to serve */
        public String bannerType = "full_screen_banner";
        public String closeButton = "01_white";
        public String advertisedPage = "http://example.com/";
        /** the banner's image addresses by size; null: this server's own 800x480 and 480x800 */
        public JSONObject bannerImages = null;
        public final JSONArray moreApps = new JSONArray();
        public final Map<String, Integer> balances = new HashMap<String, Integer>();

        App(String key) {
            this.key = key;
        }

        public void addMoreApp(String cost, String name, String url, String icon) throws Exception {
            moreApps.put(new JSONObject().put("cost", cost).put("name", name).put("url", url)
                    .put("icons", new JSONObject().put("icon", icon)));
        }
    }

    /** Path of each request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, App> apps = new HashMap<String, App>();
    private final HttpServer server;

    public AdsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public synchronized App addApp(String appId, String key) {
        App app = new App(key);
        apps.put(appId, app);
        return app;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String[] parts = path.substring(1).split("/");
        try {
            if (parts[0].equals("images")) {
                String[] size = parts[1].replace(".png", "").split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(255, 140, 0));
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
                return;
            }
            Object answer = answer(exchange, parts, params(exchange.getRequestURI().getRawQuery()));
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Object answer(HttpExchange exchange, String[] parts, Map<String, String> params)
            throws Exception {
        App app = apps.get(params.get("app_id"));
        if (app == null) {
            return new JSONObject().put("status", "success").put("message", "Platform not found");
        }
        if (!verifier(params, app.key).equals(params.get("verifier"))) {
            return new JSONObject().put("status", "error").put("message", "Wrong verifier");
        }
        String udid = params.get("udid");
        Integer balance = app.balances.get(udid);
        if (balance == null) {
            balance = app.startTokens;
            app.balances.put(udid, balance);
        }
        String me = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String last = parts[parts.length - 1];

        if (parts[0].equals("statistic-mobile")) {
            JSONObject json = new JSONObject().put("status", "success").put("message", "Connected");
            if (last.equals("cur-plus.json") || last.equals("cur-minus.json")) {
                int change = Integer.parseInt(params.get("tokens"));
                if (last.equals("cur-minus.json")) {
                    change = -change;
                }
                if (app.enableTokens.equals("disbale") || balance + change < 0) {
                    return json.put("status", "error").put("message", "Tokens refused").put("tokens", balance);
                }
                balance += change;
                app.balances.put(udid, balance);
            } else if (!last.equals("start.json") && !last.equals("connect.json")) {
                return null;
            }
            return json.put("tokens", balance).put("enable_tokens", app.enableTokens);
        }
        if (parts[0].equals("provider") && last.equals("big-banner.json") && app.bannerType != null) {
            JSONObject images = app.bannerImages != null ? app.bannerImages : new JSONObject()
                    .put("banner800x480", me + "/images/800x480.png").put("banner480x800", me + "/images/480x800.png");
            return new JSONObject().put("type", app.bannerType).put("refresh", 30)
                    .put("adv", new JSONObject().put("url", me + "/click/" + parts[1])
                            .put("closeButton", app.closeButton).put("banner", images));
        }
        if (parts[0].equals("provider") && last.equals("apps.json")) {
            return new JSONObject().put("adv", app.moreApps);
        }
        if (parts[0].equals("click")) {
            return new JSONObject().put("url", app.advertisedPage);
        }
        return null;
    }

    /** SHA-256 of the sorted parameters' values but mac, sid and verifier, joined by ":" with the key. */
    static String verifier(Map<String, String> params, String key) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            if (!param.getKey().equals("mac") && !param.getKey().equals("sid") && !param.getKey().equals("verifier")) {
                joined.append(param.getValue()).append(':');
            }
        }
        joined.append(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(joined.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
