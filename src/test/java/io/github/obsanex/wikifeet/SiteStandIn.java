package io.github.obsanex.wikifeet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Site;

/**
 * Starts the stand-in for the site (stubs/Site.java) once for all tests and points this JVM at it
 * before the first fetch. It serves a copy of stubs/site.json, which a test may change for a while.
 */
final class SiteStandIn {

    private static final Path DATA = Path.of("stubs/site.json");
    private static Path copy;

    static synchronized void start() throws Exception {
        if (copy == null) {
            copy = Files.createTempFile("site", ".json");
            copy.toFile().deleteOnExit();
            restore();
            for (Map.Entry<String, String> option : Site.start(0, copy.toString()).entrySet()) {
                System.setProperty(option.getKey(), option.getValue());
            }
        }
    }

    /**
     * Serves stubs/site.json with the change made until restore().
     */
    static void change(Consumer<JSONObject> change) throws Exception {
        JSONObject data = new JSONObject(Files.readString(DATA));
        change.accept(data);
        Files.writeString(copy, data.toString());
    }

    static void restore() throws Exception {
        Files.copy(DATA, copy, StandardCopyOption.REPLACE_EXISTING);
    }

    static void emptyGalleries(JSONObject data) {
        data.getJSONArray("models").forEach(model -> ((JSONObject) model).put("pictures", new JSONArray()));
    }
}
