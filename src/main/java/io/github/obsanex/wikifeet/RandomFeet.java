/*
 * Picks whatever gallery the site's home page links as its random pick and scrapes that page for
 * profile details, vote counts and image links. The constructor fetches the home page once and
 * stores the name, username and URL it derives from the first matching link as JSON text in
 * MODEL_INFO. Each public getter reads that JSON, fetches the gallery page again and applies one
 * regex to the raw HTML. It returns null when any fetch, parse or match fails. Each new instance
 * can land on a different gallery, while the getters of one instance always use the same one.
 */
package io.github.obsanex.wikifeet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomFeet {

    /**
     * JSON object text with the keys name, username and url, with no id, or null when the home
     * page could not be fetched or matched.
     */
    private final String MODEL_INFO;

    /* PATTERNS BELOW */

    private final String PATTERN_MODEL_INFO             = "Random wikiFeet gallery(.*?)<a href='/(.*?)'><div>";
    /**
     * Group 2 is the vote label used as the key in ratingInfo, and group 1 is its count.
     */
    private final String PATTERN_RATING_INFO            = "width:100%'>(.*?)<br><span style='color:#abc'>(.*?)</span>";
    private final String PATTERN_ID                     = "messanger\\['gdata'\\] \\= (\\[.*?\\]);";
    private final String PATTERN_SHOE_SIZE              = "id=ssize_label>(.*?)<a";
    private final String PATTERN_BIRTH_PLACE            = "id=nation_label>(.*?)<a";
    private final String PATTERN_BIRTH_DATE             = "id=bdate_label>(.*?)<a";
    private final String PATTERN_RATING                 = "white-space:nowrap' >&nbsp;\\((.*?) feet\\)</div>";
    private final String PATTERN_RATING_STATS           = "Feet rating stats \\((.*?) (.*?)<br>";
    private final String PATTERN_RATING_GORGEOUS        = "Rating(.*?)&nbsp;\\((.*?) feet\\)</div>";
    private final String PATTERN_IMDB                   = "www.imdb.com/(.*?)'(.*?)Go to IMDb page";

    /* PATTERNS END */

    /* CONSTRUCTORS BELOW */

    public RandomFeet() {
        // The home page is read only here, so the random pick is fixed for the life of this
        // object.
        MODEL_INFO = modelInfo();
    }

    /* CONSTRUCTORS END */

    /* METHODS BELOW */

    // Returns the webpage
    private String http(String modelUrl) {
        // Any exception in the connect or read, such as a bad URL or an error status, is swallowed
        // and the method returns null.
        try {
            URL url = new URL(modelUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.71 Safari/537.36");

            // The site's pages are UTF-8; the reader is closed however the reading ends.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so the regexes can match across what
                    // were separate lines.
                    builder.append(line);
                }

                return builder.toString();
            }
        }
        catch (Exception ex) {}

        return null;
    }

    // Same thing as above but uses threading
    private String async(String url) {
        try {
            // get blocks until the pooled fetch ends, so callers wait just as they would for a
            // direct call.
            CompletableFuture<String> completableFuture = CompletableFuture.supplyAsync(() -> http(url));
            return completableFuture.get();
        }
        catch (InterruptedException ex) {
            // The thread keeps its interrupt, so the caller can still see the cancellation.
            Thread.currentThread().interrupt();
        }
        catch (ExecutionException ex) {}

        return null;
    }

    // Takes data from a JSON and returns a string
    private String json(String info, String key) {
        try {
            // The stored model info is null when the constructor found nothing, and this check
            // lets every getter end with null in that case.
            if (info == null) { return null; }

            return new JSONObject(info).getString(key);
        }
        catch (JSONException ex) {}

        return null;
    }

    // Returns all the information of the selected feet
    private String modelInfo() {
        try {
            // The pattern's group 2 is the path of the first link that follows the "Random
            // wikiFeet gallery" text.
            String url = async("https://www.wikifeet.com");
            Pattern pattern = Pattern.compile(PATTERN_MODEL_INFO);

            if (url == null) { return null; }

            Matcher matcher = pattern.matcher(url);

            if (matcher.find()) {
                // The name is the path with underscores turned into spaces, so "Some_Name" gives
                // "Some Name".
                String modelName        = matcher.group(2).replaceAll("_| ", " ");
                // The username uses hyphens instead, so "Some_Name" gives "Some-Name", which image
                // places in the picture URL.
                String modelUsername    = matcher.group(2).replaceAll("_| ", "-");
                String modelUrl         = String.format("https://www.wikifeet.com/%s", matcher.group(2));

                // The JSON is built by text formatting, so the three values are inserted without
                // JSON escaping.
                return String.format("{\"name\": \"%1$s\", \"username\": \"%2$s\", \"url\": \"%3$s\"}", modelName, modelUsername, modelUrl);
            }

            return null;
        } catch (Exception ex) {}

        return null;
    }

    // Returns the rating information of the selected feet
    private String ratingInfo() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_RATING_INFO);
                Matcher matcher = pattern.matcher(url);

                JSONObject json = new JSONObject();

                while (matcher.find()) {
                    // A later match with the same label replaces the earlier count.
                    json.put(matcher.group(2), matcher.group(1));
                }

                return json.toString();
            }

            return null;
        }

        return null;
    }

    // Scrapes a random ID from the selected feet page
    private String id() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_ID);
                Matcher matcher = pattern.matcher(url);

                Random random = new Random();

                if (matcher.find()) {
                    try {
                        JSONArray jsonArray = new JSONArray(matcher.group(1));

                        // Each array element must be a JSON object. Text that is not an array of
                        // objects ends in the catch below and gives null.
                        List<String> id = IntStream.range(0, jsonArray.length()).mapToObj(index -> ((JSONObject) jsonArray.get(index)).optString("pid")).collect(Collectors.toList());

                        // An empty array has no pid to pick.
                        if (id.isEmpty()) { return null; }

                        // The pick is uniform over [0, size), so repeated calls can return
                        // different ids.
                        return id.get(random.nextInt(id.size()));
                    }
                    // Text that is not a JSON array of objects gives null.
                    catch (JSONException | ClassCastException ex) {}
                }

                return null;
            }

            return null;
        }

        return null;
    }

    /* METHODS END */

    public String modelName() {
        // This reads the name from the stored JSON and makes no request.
        String data = json(MODEL_INFO, "name");

        if (data != null) {
            return data;
        }

        return null;
    }

    public String modelPage() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            // The page body is fetched only to confirm it can be reached. The stored URL is
            // returned when the fetch succeeds.
            String url = async(dataUrl);

            if (url != null) {
                return dataUrl;
            }

            return null;
        }

        return null;
    }

    public String thumbnail() {
        String pid = id();

        if (pid != null) {
            // The pid comes from a fresh fetch of the gallery page, so each call may give a
            // different thumbnail URL.
            return String.format("https://thumbs.wikifeet.com/%s.jpg", pid);
        }

        return null;
    }

    public String image() {
        String data = json(MODEL_INFO, "username");

        String pid = id();

        if (pid != null && data != null) {
            // Both the username and a pid are needed. For example, "Some-Name" and "123" give
            // ".../Some-Name-feet-123.jpg".
            return String.format("https://pics.wikifeet.com/%1$s-feet-%2$s.jpg", data, pid);
        }

        return null;
    }

    public String shoeSize() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            // Each call fetches the gallery page again. Group 1 is the raw text between the label
            // and the next "<a".
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_SHOE_SIZE);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    return matcher.group(1);
                }

                return null;
            }

            return null;
        }

        return null;
    }

    public String birthPlace() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_BIRTH_PLACE);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    // The returned text is unprocessed HTML and may contain whitespace or markup.
                    return matcher.group(1);
                }

                return null;
            }

            return null;
        }

        return null;
    }

    public String birthDate() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_BIRTH_DATE);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    return matcher.group(1);
                }

                return null;
            }

            return null;
        }

        return null;
    }

    public String rating() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Matcher matcher = Pattern.compile(PATTERN_RATING).matcher(url);
                Matcher matcherGorgeous = Pattern.compile(PATTERN_RATING_GORGEOUS).matcher(url);

                // The second pattern's group 2 is used only when the first pattern finds no
                // rating.
                if (matcher.find()) {
                    return matcher.group(1);
                }
                else if (matcherGorgeous.find()) {
                    return matcherGorgeous.group(2);
                }

                return null;
            }

            return null;
        }

        return null;
    }

    public String beautifulRating() {
        // ratingInfo fetches the page on every call, so reading all five vote counts makes five
        // requests.
        String data = json(ratingInfo(), "beautiful");

        if (data != null) {
            return data;
        }

        return null;
    }

    public String niceRating() {
        String data = json(ratingInfo(), "nice");

        if (data != null) {
            return data;
        }

        return null;
    }

    public String okRating() {
        String data = json(ratingInfo(), "ok");

        if (data != null) {
            return data;
        }

        return null;
    }

    public String badRating() {
        String data = json(ratingInfo(), "bad");

        if (data != null) {
            return data;
        }

        return null;
    }

    public String uglyRating() {
        String data = json(ratingInfo(), "ugly");

        if (data != null) {
            return data;
        }

        return null;
    }

    public String ratingStats() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_RATING_STATS);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    // Only the text before the first space inside the bracket is kept, so "(120
                    // votes)" gives "120".
                    return matcher.group(1);
                }

                return null;
            }

            return null;
        }

        return null;
    }

    public String imdbPage() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_IMDB);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    // The captured path runs up to the next apostrophe and is placed under a new
                    // https prefix.
                    return String.format("https://www.imdb.com/%s", matcher.group(1));
                }

                return null;
            }

            return null;
        }

        return null;
    }
}
