// Replacement for the API server (apiUrl), for this machine: https on localhost with the
// certificate in stubs/api-server.p12, its data from stubs/api-data.json. It checks the client,
// passwords, id tokens and bearer tokens that it is sent, and keeps what the app changes in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    private final HttpsServer server;
    public final JSONObject data;
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** The updates of directory contacts, by user and contact id. */
    private final Map<String, JSONObject> directoryUpdates = new HashMap<>();

    public ApiServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/api-server.p12")) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port at each start, so unlike a fixed server address
        // the host name changes every run.
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/ns-api/", this::handle);
        server.start();
    }

    /** The host name the host config gives as ns_api_hostname. */
    public String hostname() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        Object answer;
        try {
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (exchange.getRequestURI().getPath().endsWith("/oauth2/token/")) {
                answer = token(params);
            }
            else if ("uiconfig".equals(params.get("object"))) {
                answer = data.getJSONArray("uiconfig");
            }
            else {
                String login = accessTokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
                if (login == null) {
                    throw new SecurityException("invalid_token");
                }
                answer = object(login, params);
            }
        }
        catch (SecurityException e) {
            status = 401;
            answer = new JSONObject(Map.of("error", e.getMessage()));
        }
        catch (Exception e) {
            status = 400;
            answer = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        try {
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        catch (Exception ignored) {
        }
        exchange.close();
    }

    private JSONObject token(Map<String, String> params) throws Exception {
        String secret = data.getJSONObject("clients").optString(String.valueOf(params.get("client_id")), null);
        if (secret == null || !secret.equals(params.get("client_secret"))) {
            throw new SecurityException("invalid_client");
        }
        JSONObject subscribers = data.getJSONObject("subscribers");
        String grant = String.valueOf(params.get("grant_type"));
        switch (grant) {
            case "password": {
                JSONObject subscriber = subscribers.optJSONObject(String.valueOf(params.get("username")));
                if (subscriber == null || !subscriber.getString("password").equals(params.get("password"))) {
                    throw new SecurityException("invalid_grant");
                }
                return issue(params.get("username"));
            }
            case "refresh_token": {
                String login = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
                if (login == null) {
                    throw new SecurityException("invalid_grant");
                }
                return issue(login);
            }
            case "google":
            case "office": {
                JSONArray logins = data.getJSONObject("sso_accounts").getJSONObject(grant).optJSONArray(String.valueOf(params.get("idtoken")));
                if (logins == null) {
                    throw new SecurityException("invalid_idtoken");
                }
                if (logins.length() == 0) {
                    return new JSONObject(Map.of("scope", "no_subscriber"));
                }
                for (int i = 0; i < logins.length(); i++) {
                    if (logins.getString(i).equals(params.get("username"))) {
                        return issue(logins.getString(i));
                    }
                }
                if (logins.length() == 1) {
                    return issue(logins.getString(0));
                }
                JSONArray choices = new JSONArray();
                for (int i = 0; i < logins.length(); i++) {
                    choices.put(issue(logins.getString(i)));
                }
                return new JSONObject().put("subscribers", choices);
            }
            default:
                throw new IllegalArgumentException("unsupported_grant_type");
        }
    }

    private JSONObject issue(String login) throws Exception {
        JSONObject subscriber = data.getJSONObject("subscribers").getJSONObject(login);
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        // These tokens never expire, although the answer gives expires_in 3600, the lifetime after
        // which an OAuth 2.0 server stops accepting an access token.
        accessTokens.put(access, login);
        refreshTokens.put(refresh, login);
        return new JSONObject().put("login", login).put("uid", login).put("domain", subscriber.getString("domain"))
                .put("scope", subscriber.getString("scope")).put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("expires_in", 3600);
    }

    private Object object(String login, Map<String, String> params) throws Exception {
        String domain = data.getJSONObject("subscribers").getJSONObject(login).getString("domain");
        String action = String.valueOf(params.get("action"));
        switch (params.get("object") + "/" + action) {
            case "contact/read": {
                JSONArray all = new JSONArray();
                JSONArray own = data.getJSONObject("contacts").getJSONArray(login);
                for (int i = 0; i < own.length(); i++) {
                    all.put(new JSONObject(own.getJSONObject(i).toString()).put("directory", false));
                }
                JSONArray directory = data.getJSONObject("directory").getJSONArray(domain);
                for (int i = 0; i < directory.length(); i++) {
                    JSONObject contact = directory.getJSONObject(i);
                    all.put(new JSONObject(directoryUpdates.getOrDefault(login + "/" + contact.getString("id"), contact).toString())
                            .put("directory", true));
                }
                return all;
            }
            case "contact/update":
            case "contact/delete": {
                JSONArray own = data.getJSONObject("contacts").getJSONArray(login);
                JSONArray directory = data.getJSONObject("directory").getJSONArray(domain);
                for (int i = 0; i < own.length() + directory.length(); i++) {
                    // A directory contact is updated for this user alone, and never deleted.
                    boolean ofDirectory = i >= own.length();
                    JSONObject contact = ofDirectory ? directory.getJSONObject(i - own.length()) : own.getJSONObject(i);
                    if (contact.getString("id").equals(params.get("id")) && !(ofDirectory && action.equals("delete"))) {
                        if (action.equals("delete")) {
                            own.remove(i);
                            return contact;
                        }
                        if (ofDirectory) {
                            String key = login + "/" + params.get("id");
                            directoryUpdates.putIfAbsent(key, new JSONObject(contact.toString()));
                            contact = directoryUpdates.get(key);
                        }
                        for (String field : new String[] {"first_name", "last_name", "work_phone", "cell_phone", "home_phone", "custom_numbers", "tags"}) {
                            contact.put(field, params.getOrDefault(field, ""));
                        }
                        contact.put("emails", new JSONArray(params.getOrDefault("emails", "").isEmpty()
                                ? new String[0] : params.get("emails").split(",", -1)));
                        contact.put("favorite", Boolean.parseBoolean(params.get("favorite")));
                        return contact.put("version", contact.optInt("version") + 1);
                    }
                }
                throw new IllegalArgumentException("no contact " + params.get("id"));
            }
            case "smsnumber/read":
                return data.getJSONObject("sms_numbers").getJSONArray(domain);
            case "voicemail/read": {
                JSONArray folder = new JSONArray();
                JSONArray all = data.getJSONObject("voicemail").getJSONArray(login);
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("folder").equals(params.get("folder"))) {
                        folder.put(all.getJSONObject(i));
                    }
                }
                return folder;
            }
            case "voicemail/update":
            case "voicemail/delete":
            case "voicemail/forward": {
                JSONArray all = data.getJSONObject("voicemail").getJSONArray(login);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject voicemail = all.getJSONObject(i);
                    if (voicemail.getString("id").equals(params.get("id")) && voicemail.getString("folder").equals(params.get("folder"))) {
                        if (action.equals("forward")) {
                            String target = params.get("forward_to") + "@" + domain;
                            JSONArray box = data.getJSONObject("voicemail").optJSONArray(target);
                            if (box == null) {
                                throw new IllegalArgumentException("no mailbox " + target);
                            }
                            box.put(new JSONObject(voicemail.toString()).put("id", UUID.randomUUID().toString()).put("folder", "vmail/new"));
                            return voicemail;
                        }
                        return voicemail.put("folder", action.equals("update") ? "vmail/save" : "trash");
                    }
                }
                throw new IllegalArgumentException("no voicemail " + params.get("id") + " in " + params.get("folder"));
            }
            default:
                throw new IllegalArgumentException("unknown request " + params.get("object") + "/" + action);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
