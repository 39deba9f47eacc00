/*
 * Works out the host once, in the constructor, so the script can ask for it again and again.
 * Anything that URI can't parse leaves an empty host rather than null, and toString returns the
 * URL unchanged.
 */
package org.evvolio.drony.net.auth;

import java.net.URI;

/**
 * A request URL as the proxy script sees it: the full URL and its host. A CONNECT target
 * ("host:port") has no scheme and is taken as an https URL.
 */
public class PacUrl {

    private final String url;
    private final String host;

    public PacUrl(String url) {
        this.url = url;
        String h = null;
        try {
            h = URI.create(url.contains("://") ? url : "https://" + url).getHost();
        } catch (Exception ex) {
            // not a parsable URL: the host stays unknown
        }
        this.host = h != null ? h : "";
    }

    public String getHost() {
        return host;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
