/*
 * Builds java.net.URI values from a scheme, host, port, path and name/value pairs, encoding the
 * pairs into a query with the platform's default charset. createUriWithParams copies its arguments
 * into a list and hands that list to createUri, which delegates to the Apache HttpClient
 * utilities.
 */
package app.util;

import app.logging.RemoteLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;

public final class UrlUtils {

  /**
   * Read once, when the class loads.
   */
  public static final String DEFAULT_CHARSET = Charset.defaultCharset().name();

  public static class QueryParam implements NameValuePair {

    private String name;
    private String value;

    public QueryParam(String name, String value) {
      this.name = name;
      // The value is stored as given; it is encoded once when the query is formatted.
      this.value = value;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getValue() {
      return value;
    }
  }

  public static URI createUri(String scheme, String host, int port, String path,
      List<QueryParam> parameters) {
    // A URISyntaxException is logged and the caller gets null, so callers must check the result.
    // Null parameters give a URI with no query.
    URI rt = null;
    try {
      String query = parameters != null
          ? URLEncodedUtils.format(parameters, DEFAULT_CHARSET) : null;
      rt = URIUtils.createURI(scheme, host, port, path, query, null);
    } catch (URISyntaxException e) {
      RemoteLogger.error("JSUrlUtil", e);
    }
    return rt;
  }

  public static URI createUriWithParams(String scheme, String host, int port, String path,
      QueryParam... parameters) {
    List<QueryParam> params = new ArrayList<>();
    try {
      for (int i = 0; i < parameters.length; i++) {
        params.add(parameters[i]);
      }
      return createUri(scheme, host, port, path, params);
    } finally {
      // The list is cleared only after createUri has finished with it.
      params.clear();
    }
  }

}
