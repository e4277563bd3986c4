// Stand-in for basic-http-client's ParameterMap (the library is not served): request
// parameters, kept in name order, that encode to a query string.
package com.turbomanage.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class ParameterMap extends TreeMap<String, String> {

    public ParameterMap add(String name, String value) {
        put(name, value);
        return this;
    }

    /** Returns "name=value&..." with names and values URL-encoded as UTF-8. */
    public String urlEncode() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey()));
            if (entry.getValue() != null) {
                sb.append('=').append(encode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
