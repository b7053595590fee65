/*
 * Builds a URL by adding parameters to the query an address already has. One shared instance is
 * reached through getDefault.
 */
package com.elnoza.tools;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds addresses with query parameters.
 */
public class URLTools {

    private static final URLTools DEFAULT = new URLTools();

    public static URLTools getDefault() {
        return DEFAULT;
    }

    /**
     * @return the address with the parameters appended as an encoded query, after any query it
     *         already has
     */
    public String encodeURL(String url, Map<String, String> parameters) throws URISyntaxException {
        URI base = new URI(url);
        StringBuilder query = new StringBuilder(base.getRawQuery() == null ? "" : base.getRawQuery());
        for (Map.Entry<String, String> parameter : new TreeMap<>(parameters).entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
        }
        // The address is cut at its first question mark and the combined query is put back; the
        // URI is used only to read the existing raw query, so the address must parse as a URI.
        String withoutQuery = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        return withoutQuery + (query.length() > 0 ? "?" + query : "");
    }
}
