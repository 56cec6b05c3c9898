/*
 * Holds one process-wide login session for the embedded web server: a random salt and iteration
 * count, the salted form of the stored password hash, a session cookie, and a table of share keys.
 * init builds this state when the server starts listening, and clear wipes it when the server
 * closes. In between, login turns a submitted value into the session cookie, a share key, or an
 * empty string. Requests send that token back as the t parameter or the timestamp cookie.
 * handleTimestamp stores it as the request extra, which hasCookie, isShared and resolveShare then
 * compare, and the login page embeds salt and iter as LGN.data.
 */
package com.evletor.rfm.server;

import android.content.Context;
import android.util.JsonWriter;

import app.http.HttpUtil;
import app.logging.RemoteLogger;
import app.util.ColorUtils;
import app.util.CryptoUtils;
import app.util.FileUtils;

import com.evletor.android.rfm.R;
import com.evletor.rfm.core.IntentActions;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.LocaleStrings;
import com.evletor.rfm.item.SettingsManager;
import com.evletor.rfm.item.ShareRepository;
import com.evletor.rfm.prompts.PromptManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class AuthManager {
    /**
     * Eagerly created singleton, so every request handler shares one session.
     */
    private static AuthManager instance = new AuthManager();
    private final String logTag = "Authentication@" + Integer.toHexString(hashCode());
    /**
     * Maps each share key to the share value that produced it; every access synchronizes on the
     * map itself.
     */
    private final Map<String, String> shareKeys = new HashMap<>();
    private long startTime = 0L;
    private int iterations = 1000;
    private String salt = "";
    private String password = "";
    /**
     * Empty until init runs and again after clear.
     */
    private String cookie = "";
    
    private AuthManager() {
    }
    
    public static AuthManager getInstance() {
        return instance;
    }
    
    /**
     * Gives the salt followed by md5IteratedBase64 of salt+value over the current iteration count.
     * With an empty salt, before init or after clear, it returns "" instead of a hash.
     */
    public String sign(String value) {
        return salt.isEmpty() ? ("") : (salt + CryptoUtils.md5IteratedBase64(salt + value, iterations));
    }
    
    
    public String getCookie() {
        return cookie;
    }
    
    /**
     * The t query parameter wins over the timestamp cookie. If neither is present the extra
     * becomes null, which matches neither the cookie nor any share key.
     */
    void handleTimestamp(RequestInfo requestInfo) {
        String ts = requestInfo.getParam("t");
        if (ts == null) {
            ts = CookieUtil.getCookie(requestInfo.getRequest(), "timestamp");
        }
        requestInfo.setExtra(ts);
    }
    
    public boolean isShared(RequestInfo requestInfo) {
        synchronized (shareKeys) {
            return shareKeys.containsKey(requestInfo.getExtra());
        }
    }
    
    boolean hasCookie(RequestInfo requestInfo) {
        return cookie.equals(requestInfo.getExtra());
    }
    
    public void init(Context context) {
        synchronized (shareKeys) {
            shareKeys.clear();
        }
        startTime = System.currentTimeMillis();
        // The iteration count and salt are redrawn on every init, so tokens from an earlier
        // session stop matching.
        iterations = CryptoUtils.randomInRange(950, 100);
        salt = CryptoUtils.randomBase64(32);
        // Salt must already be set here, because sign returns "" while salt is empty.
        password = sign(PreferenceStore.getInstance().getPasswordHash(context));
        // The cookie joins startTime with the hash code of the signed password. For example,
        // startTime 5000 and hashCode -42 give "5000-42".
        cookie = startTime + "" + password.hashCode();
        ShareRepository.getInstance().refreshMd5(context);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "password: " + password.length());
            RemoteLogger.verbose(logTag, "cookie: " + cookie.length());
            RemoteLogger.verbose(logTag, "salt: " + salt + " " + salt.length());
        }
    }
    
    /**
     * SneakyThrows lets the checked exception from creating the UTF-8 writer escape unchecked.
     */
    @SneakyThrows
    private String buildWelcomeScript(Context context) {
        String welcome = SettingsManager.getInstance().getWelcomeText(context).replace("\n", "<br/>");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JsonWriter writer;
        writer = new JsonWriter(new OutputStreamWriter(bos, "UTF-8"));
        // Indentation is added only while remote logging is active.
        writer.setIndent(RemoteLogger.isActive() ? "    " : "");
        try {
            writer.beginObject();
            writer.name("welcome").value(welcome);
            writer.name("salt").value(salt);
            writer.name("iter").value(iterations);
            writer.endObject();
        } finally {
            try {
                // Closing flushes the writer into bos, which is read only after this point.
                writer.close();
            } catch (IOException e) {
                RemoteLogger.warn(logTag, e);
            }
        }
        final String json = IntentActions.decodeIfEnabled(bos.toString());
        // If decodeIfEnabled's output does not start with "{", it is embedded as a single-quoted
        // JS string instead of an object literal.
        return "<script type='text/javascript'>LGN.data=" + (json.startsWith("{") ? json : ("'" + json + "'")) + ";</script>";
    }
    
    void clear() {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "cleanUp");
        }
        synchronized (shareKeys) {
            shareKeys.clear();
        }
        startTime = 0L;
        salt = "";
        password = "";
        cookie = "";
    }
    
    /**
     * Returns "" for null or a wrong value. A value that ShareRepository knows as a share MD5
     * yields a share key: the existing key if that value already logged in, otherwise a new
     * startTime+hashCode key stored in shareKeys. Any other value must equal the signed password
     * to get the session cookie, and each such attempt is tracked as success or failure.
     */
    public String login(Context context, String receivedPassword) {
        if (receivedPassword == null) {
            return "";
        }
        if (ShareRepository.getInstance().containsMd5(context, receivedPassword)) {
            final String key;
            synchronized (shareKeys) {
                final boolean exists = shareKeys.containsValue(receivedPassword);
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(logTag, "share: " + exists);
                }
                if (exists) {
                    // Searches entries for the key; containsValue above has already shown that a
                    // match exists.
                    for (Map.Entry<String, String> e : shareKeys.entrySet()) {
                        if (e.getValue().equals(receivedPassword)) {
                            return e.getKey();
                        }
                    }
                }
                key = startTime + "" + receivedPassword.hashCode();
                shareKeys.put(key, receivedPassword);
                return key;
            }
        }
        final boolean authenticated = password.equals(receivedPassword);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(logTag, "login: " + receivedPassword.length() + " " + authenticated);
        }
        PromptManager.getInstance().trackEvent("login", authenticated ? "success" : "failure", null, null);
        return authenticated ? cookie : "";
    }
    
    /**
     * Gives the share value for the request's key, or "" when the extra is not a share key.
     */
    public String resolveShare(RequestInfo requestInfo) {
        String value = null;
        if (isShared(requestInfo)) {
            synchronized (shareKeys) {
                value = shareKeys.get(requestInfo.getExtra());
            }
        }
        return value == null ? "" : value;
    }
    
    private void setTimestamp(RequestInfo requestInfo, String timestamp) {
        // Expiration 0 makes buildCookie leave out expires, so this is a session cookie on path /.
        CookieUtil.setCookie(requestInfo.getResponse(), "timestamp", timestamp, 0, "/");
    }
    
    public void sendMainPage(Context context, RequestInfo requestInfo, String timestamp) {
        setTimestamp(requestInfo, timestamp);
        final LocaleStrings str = LocaleManager.getInstance().forRequest(requestInfo);
        // The timestamp is escaped before it is placed inside a double-quoted JS string in the
        // page.
        final String jsCookie = "<script type=\"text/javascript\">RFM.data.setTimestamp = function() {this.timestamp=\"" + escapeJsString(String.valueOf(timestamp)) + "\";};</script>";
        final String html = FileUtils.readText(StorageDocRoot.docFile(context, "/html/main.html"))
            .replace("%TITLE%", str.getString(R.string.app_name))
            .replace("%JS_COOKIE%", jsCookie)
            .replace("%BACKGROUND%", "style=\"background-color: " + ColorUtils.toHexString(ThemeColors.getInstance().getPrimaryColor(context)) + ";\"");
        HttpUtil.serveString(requestInfo.getHttpContext(), requestInfo.getResponse(), html, "text/html", "UTF-8");
    }
    
    private static String escapeJsString(String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public void sendLoginPage(Context context, RequestInfo requestInfo) {
        // Deleting the timestamp cookie here means a browser on the login page stops sending an
        // old token through handleTimestamp.
        CookieUtil.deleteCookie(requestInfo.getResponse(), "timestamp");
        final LocaleStrings str = LocaleManager.getInstance().forRequest(requestInfo);
        final String html = FileUtils.readText(StorageDocRoot.docFile(context, "/html/login.html"))
            .replace("%TITLE%", str.getString(R.string.app_name))
            .replace("%JS_WELCOME%", buildWelcomeScript(context))
            .replace("%BACKGROUND%", "style=\"background-color: " + ColorUtils.toHexString(ThemeColors.getInstance().getPrimaryColor(context)) + ";\"");
        HttpUtil.serveString(requestInfo.getHttpContext(), requestInfo.getResponse(), html, "text/html", "UTF-8");
    }
    
}
