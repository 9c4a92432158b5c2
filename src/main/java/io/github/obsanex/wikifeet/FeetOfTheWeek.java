/*
 * Finds the profile linked under the "Feet of the week" heading on the site's home page and
 * answers questions about it by scraping that profile page with regular expressions. The
 * constructor stores the profile's name, username and url as a JSON string in MODEL_INFO. Every
 * getter decodes that string through json(), refetches the profile page through async() and
 * http(), and returns the first match of its pattern. No page is cached, so each getter call is
 * its own blocking download. Any failure along the way is reported as null.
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

public class FeetOfTheWeek {

    /**
     * Set once by modelInfo() during construction and never updated; null means the home page
     * could not be fetched or the heading link was not found, which makes every getter return
     * null.
     */
    private final String MODEL_INFO;
    /**
     * Group 2 is the single-quoted link path following the heading; group 1 only skips the text in
     * between, as little of it as possible.
     */
    private final String PATTERN_MODEL_INFO = "Feet of the week(.*?)<a href='/(.*?)'><div>";
    /**
     * Group 1 is the number and group 2 the label beneath it; ratingInfo() turns each match into a
     * label-to-number entry.
     */
    private final String PATTERN_RATING_INFO = "width:100%'>(.*?)<br><span style='color:#abc'>(.*?)</span>";
    /**
     * Captures the array literal assigned to the page's script variable, ending at the first "];".
     */
    private final String PATTERN_ID = "messanger\\['gdata'\\] \\= (\\[.*?\\]);";
    /**
     * This and the next two patterns take everything between a label element and the first
     * following '<a', returned as raw text.
     */
    private final String PATTERN_SHOE_SIZE = "id=ssize_label>(.*?)<a";
    private final String PATTERN_BIRTH_PLACE = "id=nation_label>(.*?)<a";
    private final String PATTERN_BIRTH_DATE = "id=bdate_label>(.*?)<a";
    /**
     * Checked first by rating(); PATTERN_RATING_GORGEOUS serves as the fallback when this finds
     * nothing.
     */
    private final String PATTERN_RATING = "white-space:nowrap' >&nbsp;\\((.*?) feet\\)</div>";
    /**
     * Only the first group, the text up to the first space inside the parenthesis, is returned by
     * ratingStats().
     */
    private final String PATTERN_RATING_STATS = "Feet rating stats \\((.*?) (.*?)<br>";
    private final String PATTERN_RATING_GORGEOUS = "Rating(.*?)&nbsp;\\((.*?) feet\\)</div>";
    /**
     * The captured path runs from the host to the next single quote, and the link text must follow
     * somewhere later in the page.
     */
    private final String PATTERN_IMDB = "www.imdb.com/(.*?)'(.*?)Go to IMDb page";

    /**
     * Blocks on a network request; a failure leaves MODEL_INFO null rather than throwing.
     */
    public FeetOfTheWeek() {
        MODEL_INFO = modelInfo();
    }

    /**
     * Reads the whole response into one string with line breaks removed, so the lazy patterns can
     * match across HTML lines; every exception, including the IOException thrown for an error
     * status, becomes null.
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
     * Hands http() to the common fork-join pool and waits on get(), so callers block until the
     * download finishes; interruption or task failure gives null.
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
     * Returns the string under key from the JSON text in info, or null when info is null, is not a
     * JSON object or lacks the key.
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
     * Fetches the home page and builds the profile from the first link after the heading. For a
     * path Jane_Doe the stored name is "Jane Doe", the username "Jane-Doe" (each underscore or
     * space replaced) and the url the site root plus "/Jane_Doe".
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
     * Gathers every label/number pair from the profile page into a JSON object. Later matches with
     * the same label overwrite earlier ones, and a page without matches yields "{}", so the rating
     * getters then return null.
     */
    private String ratingInfo() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        // A profile missing either the url or the name is treated as unavailable even though only
        // the url is fetched; the other page-reading methods repeat this guard.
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
     * Picks a random entry from the page's gallery array and returns its pid, so results can vary
     * between calls; entries without a pid give an empty string, and an empty or unreadable array
     * gives null.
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

        if (!matcher.find()) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(matcher.group(1));
            // Reads the array by index and casts each element to JSONObject before taking its pid.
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
    }

    /**
     * Answered from the stored profile; no download happens.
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
     * Fetches the page only to confirm it can be reached, then returns the stored url rather than
     * anything from the page.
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
     * Username Jane-Doe and pid 123 produce the file name Jane-Doe-feet-123.jpg under the image
     * host.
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
     * Returns the raw capture after the shoe-size label; birthPlace() and birthDate() follow the
     * same fetch, guard and first-match steps with their own patterns.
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
     * The primary pattern's group 1 wins when present; otherwise the alternate layout's group 2 is
     * used, since its group 1 only spans the text after "Rating".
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

        // Both matchers read the same downloaded page, and the fallback is searched only when the
        // primary finds nothing.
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
     * Each of the five label getters calls ratingInfo() and so downloads and scans the page
     * afresh; the key must equal the on-page label exactly, case included.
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
     * Returns just the first token after "Feet rating stats (", which is the text up to the first
     * space.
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
        } else {
            return null;
        }
    }

    /**
     * Prefixes the captured path with the host, keeping everything in the quoted link up to the
     * closing quote.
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
        } else {
            return null;
        }
    }
}
