/*
 * Wraps one HttpCore request, its response and its context, and parses the request once on
 * construction. The URI path is kept, and the query string and a url-encoded form body are decoded
 * as UTF-8 into one name-to-value map that getParam reads. Query pairs are added before form pairs
 * and the first value of a name wins, so with a query of a=1 and a body of a=2, getParam("a")
 * returns "1". The extra field stays null until setExtra is called.
 */
package com.evletor.rfm.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * One request as the handlers see it: the query and url-encoded form parameters, the URI path and
 * the auth token that AuthManager.handleTimestamp puts in the extra slot. A multipart body is left
 * unread for getEntity2.
 */
public class RequestInfo {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final HttpRequest request;
    private final HttpResponse response;
    private final HttpContext httpContext;
    private final Map<String, String> params = new HashMap<>();
    private final String path;
    private String extra;

    RequestInfo(HttpRequest request, HttpResponse response, HttpContext httpContext) throws IOException {
        this.request = request;
        this.response = response;
        this.httpContext = httpContext;
        // A malformed request URI makes URI.create throw IllegalArgumentException here, before any
        // parameters are read.
        final URI uri = URI.create(request.getRequestLine().getUri());
        final String p = uri.getPath();
        // A request URI with no path part, such as an absolute URI without a trailing slash, gives
        // an empty or null path and is stored as the root "/".
        path = p == null || p.isEmpty() ? "/" : p;
        if (uri.getRawQuery() != null) {
            // The raw query is passed so that the parser does the percent-decoding itself;
            // decoding first would turn an encoded "&" or "=" into a separator.
            addParams(URLEncodedUtils.parse(uri.getRawQuery(), UTF_8));
        }
        final HttpEntity entity = getEntity2();
        final Header type = entity == null ? null : entity.getContentType();
        // The type is matched by prefix so that a value with a charset parameter still counts as a
        // form; any other body, multipart included, is left unread.
        if (type != null && type.getValue().startsWith("application/x-www-form-urlencoded")) {
            // EntityUtils.toString consumes the body stream, so for an entity that is not
            // repeatable a later getEntity2 caller cannot read it again.
            addParams(URLEncodedUtils.parse(EntityUtils.toString(entity, UTF_8), UTF_8));
        }
    }

    // The first value of a repeated name is kept.
    private void addParams(List<NameValuePair> pairs) {
        for (NameValuePair pair : pairs) {
            if (!params.containsKey(pair.getName())) {
                // A pair written without "=", such as "flag", has a null value and is stored as
                // "", so getParam returns null only for names that were never sent.
                params.put(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
            }
        }
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public HttpRequest getRequest() {
        return request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public HttpContext getHttpContext() {
        return httpContext;
    }

    public String getPath() {
        return path;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public HttpEntity getEntity2() {
        // Null for any request that is not an HttpEntityEnclosingRequest, so the constructor and
        // callers must handle a missing body.
        return request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
    }

    public InetAddress getRemoteAddress() {
        // The connection is looked up in the execution context; null is returned when it is absent
        // or not an HttpInetConnection.
        final Object connection = httpContext.getAttribute(ExecutionContext.HTTP_CONNECTION);
        return connection instanceof HttpInetConnection ? ((HttpInetConnection) connection).getRemoteAddress() : null;
    }
}
