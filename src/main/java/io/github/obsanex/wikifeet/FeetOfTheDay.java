/*
 * Scrapes the site's home page once, at construction, to find the profile linked under the "Feet
 * of the day" heading. Each public getter then downloads that profile page again and pulls one
 * field out of the HTML with a regular expression. The chosen profile lives in MODEL_INFO as a
 * small JSON string with name, username and url keys, and every other method reads it back through
 * json(). Every fetch goes through async(), which runs http() on another thread but blocks for the
 * answer, so each getter is synchronous and costs its own network round trip. Failures of any
 * kind, from network errors to a missing match, come back as null rather than exceptions.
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

public class FeetOfTheDay {

    /**
     * JSON text built once by modelInfo() in the constructor, or null if the home page could not
     * be read or matched; it is never refreshed, so an instance keeps pointing at the same profile
     * for its whole life.
     */
    private final String MODEL_INFO;
    /**
     * Group 1 lazily skips whatever follows the heading; group 2 is the path of the first
     * single-quoted link after it, which becomes the profile slug.
     */
    private final String PATTERN_MODEL_INFO = "Feet of the day(.*?)<a href='/(.*?)'><div>";
    /**
     * Each match pairs a number (group 1) with the label shown under it (group 2); ratingInfo()
     * stores them as label to number.
     */
    private final String PATTERN_RATING_INFO = "width:100%'>(.*?)<br><span style='color:#abc'>(.*?)</span>";
    /**
     * Captures the JSON array literal assigned in the page script; the lazy .*? stops at the first
     * ']' that is directly followed by ';'.
     */
    private final String PATTERN_ID = "messanger\\['gdata'\\] \\= (\\[.*?\\]);";
    /**
     * This and the two label patterns below capture everything between the label element and the
     * next '<a', so the returned value is raw page text, not trimmed.
     */
    private final String PATTERN_SHOE_SIZE = "id=ssize_label>(.*?)<a";
    private final String PATTERN_BIRTH_PLACE = "id=nation_label>(.*?)<a";
    private final String PATTERN_BIRTH_DATE = "id=bdate_label>(.*?)<a";
    /**
     * Primary pattern for the overall score; PATTERN_RATING_GORGEOUS is only consulted when this
     * one finds nothing.
     */
    private final String PATTERN_RATING = "white-space:nowrap' >&nbsp;\\((.*?) feet\\)</div>";
    /**
     * ratingStats() uses only group 1, the text from the opening parenthesis up to the first
     * following space.
     */
    private final String PATTERN_RATING_STATS = "Feet rating stats \\((.*?) (.*?)<br>";
    private final String PATTERN_RATING_GORGEOUS = "Rating(.*?)&nbsp;\\((.*?) feet\\)</div>";
    /**
     * Group 1 is the path after the host up to the next single quote, and the link text must
     * appear later in the page for the match to succeed.
     */
    private final String PATTERN_IMDB = "www.imdb.com/(.*?)'(.*?)Go to IMDb page";

    /**
     * Construction performs a blocking network fetch; if it fails, MODEL_INFO is null and every
     * public getter returns null.
     */
    public FeetOfTheDay() {
        MODEL_INFO = modelInfo();
    }

    /**
     * Returns the body as one string with line breaks dropped, which lets the .*? patterns span
     * what were separate lines in the HTML; any exception, including the IOException
     * getInputStream throws for an error status, gives null.
     */
    private String http(String modelUrl) {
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
                    builder.append(line);
                }

                return builder.toString();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs http() on the common fork-join pool and waits on get(), so the caller is blocked just
     * as if http() were called directly; null comes back if the wait is interrupted or the task
     * fails.
     */
    private String async(String url) {
        try {
            // Create a CompletableFuture to execute the HTTP request asynchronously
            CompletableFuture<String> completableFuture = CompletableFuture.supplyAsync(() -> http(url));

            // Wait for the CompletableFuture to complete and get the result
            return completableFuture.get();
        } catch (InterruptedException ex) {
            // The thread keeps its interrupt, so the caller can still see the cancellation.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException ex) {
            return null;
        }
    }

    /**
     * Parses info as a JSON object and returns the string stored under key; a null info, text that
     * is not a JSON object, or a missing key all end as null.
     */
    private String json(String info, String key) {
        try {

            if (info == null) {
                return null;
            }

            return new JSONObject(info).getString(key);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Reads the home page, finds the first link after the heading and derives three values from
     * its path. For a path Jane_Doe, name becomes "Jane Doe", username "Jane-Doe" and url the site
     * root plus "/Jane_Doe"; the regex "_| " replaces every underscore or space.
     */
    private String modelInfo() {
        try {
            String url = async("https://www.wikifeet.com");
            Pattern pattern = Pattern.compile(PATTERN_MODEL_INFO);

            if (url == null) {
                return null;
            }

            Matcher matcher = pattern.matcher(url);

            if (!matcher.find()) {
                return null;
            }

            String modelName = matcher.group(2).replaceAll("_| ", " ");
            String modelUsername = matcher.group(2).replaceAll("_| ","-");
            String modelUrl = String.format("https://www.wikifeet.com/%s", matcher.group(2));

            JSONObject info = new JSONObject();
            info.put("name", modelName);
            info.put("username", modelUsername);
            info.put("url", modelUrl);
            return info.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Downloads the profile page and collects every label/number pair into a JSON object keyed by
     * label. A repeated label keeps the last number because put overwrites; a page with no matches
     * yields "{}", which makes the rating getters return null.
     */
    private String ratingInfo() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        // The name is checked although only the url is used, so a profile lacking either key
        // counts as unavailable; the other page-reading methods apply the same guard.
        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(PATTERN_RATING_INFO);
        Matcher matcher = pattern.matcher(url);
        JSONObject json = new JSONObject();

        while (matcher.find()) {
            json.put(matcher.group(2), matcher.group(1));
        }

        return json.toString();
    }

    /**
     * Returns the pid of a randomly picked entry in the page's gallery array, so two calls can
     * return different ids; an entry without a pid contributes an empty string through optString,
     * and an empty or unreadable array gives null.
     */
    private String id() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(PATTERN_ID);
        Matcher matcher = pattern.matcher(url);
        Random random = new Random();

        if (matcher.find()) {
            try {
                JSONArray jsonArray = new JSONArray(matcher.group(1));
                // Walks the array by index because JSONArray is read by position; every element is
                // cast to JSONObject.
                List<String> id = IntStream.range(0, jsonArray.length())
                        .mapToObj(index -> ((JSONObject)jsonArray.get(index)).optString("pid"))
                        .collect(Collectors.toList());

                // An empty array has no pid to pick.
                if (id.isEmpty()) {
                    return null;
                }

                return id.get(random.nextInt(id.size()));
            } catch (JSONException | ClassCastException ex) {
                // The text is not a JSON array of objects.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Served from the stored profile with no network access.
     */
    public String modelName() {
        String data = json(MODEL_INFO, "name");

        if (data != null) {
            return data;
        } else {
            return null;
        }
    }

    /**
     * The page is downloaded only to check that it can be reached; its content is discarded and
     * the stored url is returned.
     */
    public String modelPage() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url != null) {
            return dataUrl;
        } else {
            return null;
        }
    }

    /**
     * One id() call downloads the profile page and picks the pid that is checked and used.
     */
    public String thumbnail() {
        String pid = id();

        if (pid != null) {
            return String.format("https://thumbs.wikifeet.com/%s.jpg", pid);
        } else {
            return null;
        }
    }

    /**
     * Joins the hyphenated username and a pid: username Jane-Doe with pid 123 gives the file name
     * Jane-Doe-feet-123.jpg.
     */
    public String image() {
        String data = json(MODEL_INFO, "username");

        String pid = id();

        if (pid == null || data == null) {
            return null;
        }

        return String.format("https://pics.wikifeet.com/%1$s-feet-%2$s.jpg", data, pid);
    }

    /**
     * Returns the text captured after the shoe-size label; birthPlace() and birthDate() below
     * repeat the same fetch, guard and first-match steps with their own patterns.
     */
    public String shoeSize() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(PATTERN_SHOE_SIZE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    public String birthPlace() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(PATTERN_BIRTH_PLACE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    public String birthDate() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(PATTERN_BIRTH_DATE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Tries the primary score pattern first, then the alternate layout, whose score is in group 2
     * because group 1 absorbs the text after "Rating".
     */
    public String rating() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url == null) {
            return null;
        }

        // Both matchers scan the same downloaded page; the second is only searched when the first
        // finds nothing.
        Matcher matcher = Pattern.compile(PATTERN_RATING).matcher(url);
        Matcher matcherGorgeous = Pattern.compile(PATTERN_RATING_GORGEOUS).matcher(url);

        if (matcher.find()) {
            return matcher.group(1);
        }

        if (matcherGorgeous.find()) {
            return matcherGorgeous.group(2);
        }

        return null;
    }

    /**
     * Each of the five label getters calls ratingInfo(), so each one downloads and scans the whole
     * page; the key has to equal the label text on the page exactly, case included.
     */
    public String beautifulRating() {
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

    /**
     * Returns only the first token after "Feet rating stats (", the text before the first space,
     * not the whole bracketed text.
     */
    public String ratingStats() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(PATTERN_RATING_STATS);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Rebuilds an absolute address from the first captured path, so anything inside the quoted
     * link after the host, such as a query string, is kept.
     */
    public String imdbPage() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl == null || dataName == null) {
            return null;
        }

        String url = async(dataUrl);

        if (url == null) {
            return null;
        }

        Pattern pattern = Pattern.compile(PATTERN_IMDB);
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {
            return String.format("https://www.imdb.com/%s", matcher.group(1));
        }

        return null;
    }
}
