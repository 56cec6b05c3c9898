/*
 * Reads, writes and expires HTTP cookies on Apache HttpCore requests and responses, parsing the
 * Cookie header and formatting Set-Cookie values as plain strings.
 */
package com.evletor.rfm.server;

import app.logging.RemoteLogger;
import app.util.DateUtils;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class CookieUtil {
    
    /**
     * Scans every Cookie header in order and returns the first value found for name, or null when
     * no header has it.
     */
    static String getCookie(HttpRequest request, String name) {
        Header[] cookies = request.getHeaders("Cookie");
        for (Header e : cookies) {
            String val = parseCookie(e, name);
            if (val != null) {
                return val;
            }
        }
        return null;
    }
    
    private static String parseCookie(Header e, String name) {
        String[] list = e.getValue().split(";");
        for (String c : list) {
            c = c.trim();
            String[] keyval = c.split("=");
            if (keyval[0].equals(name)) {
                // A bare name and "name=" both give "", because split drops the trailing empty
                // piece: "key2=" becomes ["key2"].
                return 1 < keyval.length ? keyval[1] : "";
            }
        }
        return null;
    }
    
    static void setCookie(HttpResponse response, String name, String val, long expiration, String location) {
        // setHeader overwrites a Set-Cookie header already on the response instead of adding a
        // second one.
        response.setHeader("Set-Cookie", buildCookie(name, val, expiration, location));
    }
    
    static void deleteCookie(HttpResponse response, String name) {
        // A past expires date plus Max-Age=0 tells the browser to drop the cookie at once.
        response.setHeader("Set-Cookie", name + "=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; Max-Age=0");
    }
    
    /**
     * For example, ("timestamp", "77", 0, "/") gives "timestamp=77; path=/": expires is added only
     * for a positive expiration, and path only for a non-empty location.
     */
    private static String buildCookie(String name, String val, long expiration, String location) {
        String cookie = name + "=" + val;
        if (0 < expiration) {
            cookie += "; expires=" + DateUtils.formatCookieDate(expiration);
        }
        if (location != null && 0 < location.length()) {
            cookie += "; path=" + location;
        }
        return cookie;
    }
    
    
    /**
     * Logs sample output only when test is true; the header should parse to 1234, "" and 4567.
     */
    public static void test(boolean test) {
        if (!test) return;
        RemoteLogger.verbose("Cookie", "set-cookie: " + buildCookie("key", "1234", System.currentTimeMillis(), "/"));
        Header header = new BasicHeader("Cookie", "key1=1234; key2=; key3=4567");
        RemoteLogger.verbose("Cookie", "cookie: " + parseCookie(header, "key1"));
        RemoteLogger.verbose("Cookie", "cookie: " + parseCookie(header, "key2"));
        RemoteLogger.verbose("Cookie", "cookie: " + parseCookie(header, "key3"));
    }
    
}
