// A small working replacement for Twitter's REST API 1.1, for twitter4j pointed at it with
// twitter4j.restBaseURL. It serves the signed-in account, the friends it was given, and takes
// direct messages to those friends; a message to anyone else gets Twitter's error answer.
package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwitterApiServer {

    /** Screen names the account follows; only they can be sent a message. */
    public final List<String> friends = Collections.synchronizedList(new ArrayList<String>());
    /** Each message taken, as "screen_name: text". */
    public final List<String> directMessages = Collections.synchronizedList(new ArrayList<String>());
    private final String account;
    private final HttpServer server;

    public TwitterApiServer(int port, String account) throws IOException {
        this.account = account;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/1.1/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            // Answers without checking any OAuth signature or token, unlike Twitter, which rejects
            // unauthenticated calls.
            if (path.endsWith("/account/verify_credentials.json")) {
                answer = user(1, account);
            } else if (path.endsWith("/friends/list.json")) {
                JSONArray users = new JSONArray();
                synchronized (friends) {
                    for (String friend : friends) {
                        // Ids are positions: the account is 1 and friends count up from 2 in list
                        // order.
                        users.put(user(users.length() + 2, friend));
                    }
                }
                // Every friend comes in one page with cursor 0, unlike Twitter, which pages this
                // list at 20 users by default.
                answer = new JSONObject().put("users", users).put("next_cursor", 0).put("previous_cursor", 0);
            } else if (path.endsWith("/direct_messages/new.json")) {
                InputStream in = exchange.getRequestBody();
                Map<String, String> form = form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String to = form.get("screen_name");
                // This stub lets through anyone the account follows, whereas Twitter requires the
                // recipient to follow the sender.
                if (friends.contains(to)) {
                    directMessages.add(to + ": " + form.get("text"));
                    answer = new JSONObject().put("id", directMessages.size()).put("text", form.get("text"))
                            .put("created_at", "Sat Aug 01 00:00:00 +0000 2026")
                            .put("sender", user(1, account)).put("recipient", user(2, to));
                } else {
                    status = 403;
                    answer = error(150, "You cannot send messages to users who are not following you.");
                }
            } else {
                status = 404;
                answer = error(34, "Sorry, that page does not exist.");
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JSONObject user(long id, String screenName) throws Exception {
        return new JSONObject().put("id", id).put("screen_name", screenName).put("name", screenName)
                .put("created_at", "Sat Aug 01 00:00:00 +0000 2026");
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
