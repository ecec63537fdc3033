package com.landatro.mobilemrb.common;

import java.net.URI;

/**
 * The servers' base addresses, "scheme://host[:port]/webapp" with no trailing slash. The system
 * properties mobilemrb.server and mobilemrb.vote.server point the app elsewhere (tests and the
 * start command point it at the stand-in server); the vote server defaults to the main one.
 */
public class UrlUtils {

    public static final String DEFAULT_SERVER_URL = "https://app.example/webapp";

    public static String getServerUrl() {
        return System.getProperty("mobilemrb.server", DEFAULT_SERVER_URL);
    }

    public static String getVoteServerUrl() {
        return System.getProperty("mobilemrb.vote.server", getServerUrl());
    }

    /** The host of the server address, e.g. "app.example". */
    public static String getServerUrlDNS() {
        try {
            return URI.create(getServerUrl()).getHost();
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
