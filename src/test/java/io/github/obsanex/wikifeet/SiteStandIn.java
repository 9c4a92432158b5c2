package io.github.obsanex.wikifeet;

import java.util.Map;

import stubs.Site;

/**
 * Starts the stand-in for the site (stubs/Site.java) once for all tests and points this JVM at it
 * before the first fetch.
 */
final class SiteStandIn {

    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            for (Map.Entry<String, String> option : Site.start(0, "stubs/site.json").entrySet()) {
                System.setProperty(option.getKey(), option.getValue());
            }
            started = true;
        }
    }
}
