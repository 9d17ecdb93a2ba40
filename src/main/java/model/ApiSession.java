/*
 * Keeps the current API session in a static instance and logs it in with an OAuth2 password or
 * refresh-token grant. A new session copies the API location and client credentials from the
 * current instance, makes itself current, and sends the token request. On success it stores the
 * tokens, loads the session config, friends, phone contacts and voicemails, and opens
 * LinphoneActivity. The static helpers read from whichever session is current. Yes/no settings
 * come from a UI config JSON kept in the secure preferences.
 */
package model;

import android.content.Intent;
import android.preference.PreferenceManager;

import android.content.Context;

import com.netsapiens.snapmobileandroid.login.LoginActivity;

import db.VoicemailStore;

import fournet.agileuc3.R;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.AppLogger;

import org.linphone.LinphoneActivity;

import util.ApiRequest;
import util.PreferenceReader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The API session: where the API is, the client it logs in as, and the subscriber it logged in.
 */
public class ApiSession {

    /**
     * Starts as an empty session. The constructor replaces it, and the static getters read it.
     */
    public static ApiSession instance = new ApiSession();
    public static SessionConfig config = new SessionConfig();

    public String clientSecret;
    public String clientId;
    public String apiHostname;
    public String apiUrl;
    public String srvHost;
    public String srvPort;
    public String socketUrl;
    public String hostName;
    public String accessToken;
    public String refreshToken;
    public String user;
    public String domain;

    private ApiSession() {
    }

    /**
     * Logs in against the API, with the refresh token for a token login and with the password
     * otherwise, and then moves on to LinphoneActivity; a refused login is told to the login
     * screen. Unless isRefresh, the new session replaces the current one.
     */
    public ApiSession(String user, String password, String host, String accessToken, String refreshToken,
                      final LoginActivity loginActivity, final boolean tokenLogin, final boolean isRefresh) {
        // The API address and client credentials are copied from the current session, so they must
        // be set there first. User, tokens and host name come from the arguments, and domain
        // starts null.
        ApiSession previous = instance;
        clientSecret = previous.clientSecret;
        clientId = previous.clientId;
        apiHostname = previous.apiHostname;
        apiUrl = previous.apiUrl;
        srvHost = previous.srvHost;
        srvPort = previous.srvPort;
        socketUrl = previous.socketUrl;
        hostName = host;
        this.user = user;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        // The session is made current before the request, whatever isRefresh is, so getBaseUrl and
        // later lookups already see it.
        instance = this;

        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        // A token login without a refresh token falls back to the password grant.
        if (tokenLogin && refreshToken != null) {
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", refreshToken);
        }
        else {
            params.put("grant_type", "password");
            params.put("username", user);
            params.put("password", password);
        }
        // apiUrl must end with a slash, since the path is appended directly.
        ApiRequest.send(loginActivity, apiUrl + "oauth2/token/", params,
                (response, requestCode, requestData) -> onLoggedIn(response, loginActivity, isRefresh),
                (error, requestCode, requestData) -> {
                    AppLogger.warn("ApiSession", "login refused: " + error);
                    if (loginActivity.loginFragment != null) {
                        loginActivity.loginFragment.hideSplashScreen();
                        // The message depends only on tokenLogin: a failed token login reads as an
                        // expired session.
                        loginActivity.loginFragment.showErrorSnackbar(loginActivity.getString(
                                tokenLogin ? R.string.session_expired : R.string.login_failed));
                    }
                },
                (networkResponse, requestCode, requestData) -> { });
    }

    private void onLoggedIn(String response, LoginActivity loginActivity, boolean isRefresh) {
        String login;
        try {
            JSONObject answer = new JSONObject(response);
            // A missing access_token or refresh_token throws; the answer is then logged and
            // dropped, and nothing is stored.
            accessToken = answer.getString("access_token");
            refreshToken = answer.getString("refresh_token");
            // login and uid fall back to the current user, and domain to the current domain, when
            // the answer lacks them. For example, an answer with uid "1001@d" sets user to that
            // value, and getUser then returns "1001".
            login = answer.optString("login", user);
            user = answer.optString("uid", user);
            domain = answer.optString("domain", domain);
        }
        catch (Exception e) {
            AppLogger.error("ApiSession", "Unreadable login answer", e);
            return;
        }
        PreferenceReader.getSecurePreferences(loginActivity).edit()
                .putString("accesstoken", accessToken).putString("refreshtoken", refreshToken).apply();
        PreferenceManager.getDefaultSharedPreferences(loginActivity).edit().putBoolean("logged_in", true).apply();
        // The subscriber that a token refresh asks for.
        loginActivity.getSharedPreferences(loginActivity.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE)
                .edit().putString(loginActivity.getString(R.string.user_preferences_username), login).apply();
        // The config and lists load after the tokens are stored. config.load reads the SMS numbers
        // from getBaseUrl, which is this session's address.
        config.load(loginActivity.getApplicationContext());
        Friend.load(loginActivity);
        PhoneContact.load(loginActivity);
        VoicemailStore.getInstance().load(loginActivity);
        // A refresh stays on the current screen. A full login starts LinphoneActivity and closes
        // the login screen.
        if (!isRefresh) {
            loginActivity.startActivity(new Intent(loginActivity, LinphoneActivity.class));
            loginActivity.finish();
        }
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public static String getBaseUrl() {
        return instance.apiUrl;
    }

    /**
     * The API's config values say yes as "yes", "true" or "1".
     */
    public static boolean parseBoolean(String value) {
        // Case is ignored for yes and true but not for 1, so "YES" and "True" give true, while
        // "01" and null give false.
        return value != null && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public static String getDomain() {
        return instance.domain;
    }

    /** The user part of the logged-in subscriber, without the domain. */
    public static String getUser() {
        // Returns everything before the first @, or the whole user when there is no @; it is null
        // when there is no user.
        return instance.user == null ? null : instance.user.split("@")[0];
    }

    public static boolean isMessagingEnabled(Context context) {
        return uiConfig(context, "MOBILE_MESSAGING_ENABLED");
    }

    public static boolean isSmsEnabled(Context context) {
        return uiConfig(context, "MOBILE_SMS_ENABLED");
    }

    /** A yes/no value of the UI config that the API gave at the last host config. */
    static boolean uiConfig(Context context, String name) {
        try {
            // A missing preference reads as "[]", so every lookup then gives false.
            JSONArray configs = new JSONArray(PreferenceReader.getString(PreferenceReader.getSecurePreferences(context), "ui_config", "[]"));
            for (int i = 0; i < configs.length(); i++) {
                // The first entry whose config_name matches, ignoring case, decides the result. An
                // entry without config_name or config_value throws, which ends the search with
                // false.
                if (configs.getJSONObject(i).getString("config_name").equalsIgnoreCase(name)) {
                    return parseBoolean(configs.getJSONObject(i).getString("config_value"));
                }
            }
        }
        catch (Exception e) {
            AppLogger.error("ApiSession", "Unreadable UI config", e);
        }
        return false;
    }

    /**
     * The settings of the session: from the UI config, and the SMS numbers of the domain.
     */
    public static class SessionConfig {
        public boolean sipOnly;
        /**
         * Static, so it holds the value from the last load across all instances.
         */
        public static boolean forwardDisabled;
        private ArrayList<SavedNumber> smsNumbers = new ArrayList<>();

        /**
         * Returns the live list. A later successful load replaces it with a new list rather than
         * changing this one.
         */
        public ArrayList<SavedNumber> getSmsNumbers() {
            return smsNumbers;
        }

        void load(Context context) {
            sipOnly = uiConfig(context, "MOBILE_SIP_ONLY");
            forwardDisabled = uiConfig(context, "MOBILE_VOICEMAIL_FORWARD_DISABLED");
            HashMap<String, String> params = new HashMap<>();
            params.put("object", "smsnumber");
            params.put("action", "read");
            ApiRequest.send(context, getBaseUrl(), params, (response, requestCode, requestData) -> {
                try {
                    JSONArray numbers = new JSONArray(response);
                    ArrayList<SavedNumber> read = new ArrayList<>();
                    for (int i = 0; i < numbers.length(); i++) {
                        read.add(new SavedNumber(numbers.getJSONObject(i).getString("number")));
                    }
                    // The list is replaced only after the whole answer parses. A failed request or
                    // a bad answer keeps the previous numbers.
                    smsNumbers = read;
                }
                catch (Exception e) {
                    AppLogger.error("ApiSession", "Unreadable SMS numbers", e);
                }
            }, (error, requestCode, requestData) -> AppLogger.warn("ApiSession", "SMS numbers read failed: " + error),
                    (networkResponse, requestCode, requestData) -> { });
        }
    }
}
