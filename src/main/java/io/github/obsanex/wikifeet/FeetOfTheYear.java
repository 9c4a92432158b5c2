/*
 * Finds the entry for one rank on the site's yearly feet ranking page and then scrapes that
 * person's gallery page for profile details, vote counts and image links. The constructor fetches
 * the ranking page, keeps the entries whose rank text equals the given id, picks one by index and
 * stores it as a JSON string in MODEL_INFO. Every public getter reads that JSON for the page URL,
 * fetches the page again and applies one regex to the raw HTML. Every fetch blocks the calling
 * thread. Any failed fetch, parse or match makes a getter return null, and a null MODEL_INFO makes
 * every getter return null.
 */
package io.github.obsanex.wikifeet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

public class FeetOfTheYear {

    /**
     * Rank position counted from 1 (0 also means the first). modelInfo lowers it by one in place,
     * so after construction it holds a zero-based array position.
     */
    private int index;
    /**
     * Compared as a decimal string against the text captured after "#" on the ranking page, so 3
     * matches an entry headed "#3: ...".
     */
    private final int MODEL_ID;
    /**
     * JSON object text with the keys id, name, username and url, or null when no ranking entry
     * could be chosen. It is set once by the constructor and read by every getter.
     */
    private final String MODEL_INFO;

    /* PATTERNS BELOW */

    private final String PATTERN_RANKS_LIST             = "<h2>#(.*?): (.*?)</h2><div class='round8 celebbox'>\\s*<div class=boxcont><a href=\\\"/(.*?)\\\">";
    /**
     * Group 1 is a vote count and group 2 is the label shown under it, for example "nice".
     * ratingInfo uses the label as the key.
     */
    private final String PATTERN_RATING_INFO            = "width:100%'>(.*?)<br><span style='color:#abc'>(.*?)</span>";
    /**
     * Captures the JSON array literal assigned in the page script. The lazy match ends at the
     * first "];" after the assignment.
     */
    private final String PATTERN_ID                     = "messanger\\['gdata'\\] \\= (\\[.*?\\]);";
    private final String PATTERN_SHOE_SIZE              = "id=ssize_label>(.*?)<a";
    private final String PATTERN_BIRTH_PLACE            = "id=nation_label>(.*?)<a";
    private final String PATTERN_BIRTH_DATE             = "id=bdate_label>(.*?)<a";
    private final String PATTERN_RATING                 = "white-space:nowrap' >&nbsp;\\((.*?) feet\\)</div>";
    /**
     * Group 1 stops at the first space after the bracket, so "(120 votes)<br>" gives "120".
     */
    private final String PATTERN_RATING_STATS           = "Feet rating stats \\((.*?) (.*?)<br>";
    /**
     * Fallback for pages where the first rating pattern does not match. Group 2 holds the rating
     * number.
     */
    private final String PATTERN_RATING_GORGEOUS        = "Rating(.*?)&nbsp;\\((.*?) feet\\)</div>";
    private final String PATTERN_IMDB                   = "www.imdb.com/(.*?)'(.*?)Go to IMDb page";

    /* PATTERNS END */

    /* CONSTRUCTORS BELOW */

    public FeetOfTheYear(int modelId) {
        // The id must be assigned before modelInfo runs, because the filter in rankInfo reads it.
        // index keeps its default of 0 here, which selects the first matching entry.
        MODEL_ID = modelId;

        MODEL_INFO = modelInfo();
    }

    public FeetOfTheYear(int modelId, int index) {
        MODEL_ID = modelId;
        // The index picks among the ranking entries that share this id, counted from 1; index 0
        // also picks the first.
        this.index = index;

        // Runs after index is set, so the chosen position is the one modelInfo applies.
        MODEL_INFO = modelInfo();
    }

    /* CONSTRUCTORS END */

    /* METHODS BELOW */

    // Returns the webpage
    private String http(String modelUrl) {
        try {
            URL url = new URL(modelUrl);

            // The connection is made with a desktop browser user agent. Any exception in the
            // connect or read, such as a bad URL or an error status, is swallowed and the method
            // returns null.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.71 Safari/537.36");

            // The site's pages are UTF-8; the reader is closed however the reading ends.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips the line ends, so the page becomes one line with no
                    // separators. Because of this, the class's regexes, whose "." does not match
                    // line breaks, can still span what were separate lines.
                    builder.append(line);
                }

                return builder.toString();
            }
        }
        catch (Exception ex) {}

        return null;
    }

    // Returns the same thing as above but uses threading
    private String async(String url) {
        try {
            // The fetch runs on the common pool, but get blocks until it finishes, so the caller
            // waits just as it would for a direct http call.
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

    // Takes data from a JSON and returns the requested information
    private String json(String info, String key) {
        try {
            if (info == null) { return null; }

            // A key that is absent, or text that is not a JSON object, raises JSONException, which
            // the catch turns into null.
            return new JSONObject(info).getString(key);
        }
        catch (JSONException ex) {}

        return null;
    }

    // Returns a list of the feet of the year
    private String rankList() {
        String url = async("https://www.wikifeet.com/feetoftheyear");
        Pattern pattern = Pattern.compile(PATTERN_RANKS_LIST);

        if (url != null) {
            Matcher matcher = pattern.matcher(url);

            List<String> list = new ArrayList<>();

            // Each match is one ranking entry, in page order. Group 1 is the rank text, group 2
            // the display name and group 3 the page path.
            while (matcher.find()) {
                String modelId          = matcher.group(1);
                String modelName        = matcher.group(2);
                // Underscores and spaces in the path become hyphens, so the path "Some_Name" gives
                // the username "Some-Name" and the URL ".../Some_Name".
                String modelUserName    = matcher.group(3).replaceAll("_| ", "-");
                String modelUrl         = String.format("https://www.wikifeet.com/%s", matcher.group(3));

                list.add(new JSONObject().put("id", modelId).put("name", modelName).put("username", modelUserName).put("url", modelUrl).toString());
            }

            // Each element is already JSON object text, so the list's "[a, b]" form is a valid
            // JSON array. No matches give "[]".
            return list.toString();
        }

        return null;
    }

    // Returns all the information of the feet based on MODEL_ID
    private String rankInfo() {
        try {
            // rankList runs once for this check and once more for the array parsed below, so the
            // ranking page is fetched twice.
            if (rankList() == null) { return null; }

            JSONArray json = new JSONArray(rankList());

            List<String> list = new ArrayList<>();

            for (int i = 0; i < json.length(); i++) {
                // Several entries can share the same rank text. All of them are kept in page order
                // for modelInfo to pick from.
                if (json.getJSONObject(i).getString("id").equals(String.valueOf(MODEL_ID))) {
                    String modelId          = json.getJSONObject(i).getString("id");
                    String modelName        = json.getJSONObject(i).getString("name");
                    String modelUserName    = json.getJSONObject(i).getString("username");
                    String modelUrl         = json.getJSONObject(i).getString("url");

                    list.add(new JSONObject().put("id", modelId).put("name", modelName).put("username", modelUserName).put("url", modelUrl).toString());
                }
            }

            // A rank that matches no entry yields "[]", not null.
            return list.toString();
        }
        catch (JSONException ex) {}

        return null;
    }

    // Returns the information of the selected feet
    private String modelInfo() {
        JSONArray json = null;

        try {
            // rankInfo is also called twice here, so building MODEL_INFO fetches the ranking page
            // four times in all.
            if (rankInfo() == null) { return null; }

            json = new JSONArray(rankInfo());

            // Example: index 2 selects element 1, and index 1 and 0 both select element 0.
            if (index >= 1) {
                index = index - 1;
            }

            // A position past the end, or a negative one, makes getJSONObject throw. The catch
            // then retries with element 0, so with two matches an index of 5 gives the first
            // entry.
            String modelId          = json.getJSONObject(index).getString("id");
            String modelName        = json.getJSONObject(index).getString("name");
            String modelUserName    = json.getJSONObject(index).getString("username");
            String modelUrl         = json.getJSONObject(index).getString("url");

            return new JSONObject().put("id", modelId).put("name", modelName).put("username", modelUserName).put("url", modelUrl).toString();
        }
        catch (JSONException ex) {
            // This fallback also fails when the filtered array is empty, and the method then
            // returns null.
            try {
                String modelId          = json.getJSONObject(0).getString("id");
                String modelName        = json.getJSONObject(0).getString("name");
                String modelUserName    = json.getJSONObject(0).getString("username");
                String modelUrl         = json.getJSONObject(0).getString("url");

                return new JSONObject().put("id", modelId).put("name", modelName).put("username", modelUserName).put("url", modelUrl).toString();
            }
            catch (JSONException e) {}
        }

        return null;
    }

    // Returns the rating information of the selected feet
    private String ratingInfo() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        // The name is only checked for presence. The fetched page is taken from the url alone.
        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_RATING_INFO);
                Matcher matcher = pattern.matcher(url);

                JSONObject json = new JSONObject();

                while (matcher.find()) {
                    // JSONObject.put replaces an existing key, so a label that appears twice keeps
                    // the count from its last match.
                    json.put(matcher.group(2), matcher.group(1));
                }

                // The result maps each vote label to its count as a string, and is "{}" when
                // nothing matches. The five vote getters read one key each from it.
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

                        // Each array element must be a JSON object. The pid of each element is
                        // collected in array order.
                        List<String> id = IntStream.range(0, jsonArray.length()).mapToObj(index -> ((JSONObject) jsonArray.get(index)).optString("pid")).collect(Collectors.toList());

                        // An empty array has no pid to pick.
                        if (id.isEmpty()) { return null; }

                        // nextInt(size) is in [0, size), so with 4 pids each is picked with chance
                        // 1/4, and repeated calls can return different ids.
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

    /* GETTERS BELOW */

    // Returns the model's name
    public String modelName() {
        // No fetch happens here. The name comes straight from MODEL_INFO.
        String data = json(MODEL_INFO, "name");

        if (data != null) {
            return data;
        }

        return null;
    }

    // Returns the URL of the model's webpage
    public String modelPage() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            // The page is fetched only to check that it can be reached. Its content is discarded
            // and the stored URL is returned only on success.
            String url = async(dataUrl);

            if (url != null) {
                return dataUrl;
            }

            return null;
        }

        return null;
    }

    // Returns a random thumbnail of the model
    public String thumbnail() {
        String pid = id();

        if (pid != null) {
            // id fetches the gallery page, so each call can give a different thumbnail.
            return String.format("https://thumbs.wikifeet.com/%s.jpg", pid);
        }

        return null;
    }

    // Returns a random image of the selected model
    public String image() {
        String data = json(MODEL_INFO, "username");

        String pid = id();

        if (pid != null && data != null) {
            // With the username "Some-Name" and pid "123" the result ends in
            // "/Some-Name-feet-123.jpg".
            return String.format("https://pics.wikifeet.com/%1$s-feet-%2$s.jpg", data, pid);
        }

        return null;
    }

    // Returns the model's shoesize
    public String shoeSize() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            // Like every getter that reads the page, this one fetches it again, so each call is a
            // separate request.
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_SHOE_SIZE);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    // Group 1 is the raw HTML between the label's closing bracket and the next
                    // "<a", and it may include whitespace or markup.
                    return matcher.group(1);
                }

                return null;
            }

            return null;
        }

        return null;
    }

    // Returns the model's birthplace
    public String birthPlace() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_BIRTH_PLACE);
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

    // Returns the model's birthdate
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

    // Returns the model's feet rating
    public String rating() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Matcher matcher = Pattern.compile(PATTERN_RATING).matcher(url);
                Matcher matcherGorgeous = Pattern.compile(PATTERN_RATING_GORGEOUS).matcher(url);

                // The first pattern is tried first. The fallback pattern is searched only when the
                // first one finds nothing.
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

    // Returns the number of "beautiful" votes for the model's feet
    public String beautifulRating() {
        // A null ratingInfo, or a missing label, gives null. The key must equal the label text
        // exactly as captured.
        String data = json(ratingInfo(), "beautiful");

        if (data != null) {
            return data;
        }

        return null;
    }

    // Returns the number of "nice" votes for the model's feet
    public String niceRating() {
        String data = json(ratingInfo(), "nice");

        if (data != null) {
            return data;
        }

        return null;
    }

    // Returns the number of "ok" votes for the model's feet
    public String okRating() {
        String data = json(ratingInfo(), "ok");

        if (data != null) {
            return data;
        }

        return null;
    }

    // Returns the number of "bad" votes for the model's feet
    public String badRating() {
        String data = json(ratingInfo(), "bad");

        if (data != null) {
            return data;
        }

        return null;
    }

    // Returns the number of "ugly" votes for the model's feet
    public String uglyRating() {
        String data = json(ratingInfo(), "ugly");

        if (data != null) {
            return data;
        }

        return null;
    }

    // Returns the number of ratings for the model
    public String ratingStats() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_RATING_STATS);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    // Only the text before the first space inside the bracket is returned.
                    return matcher.group(1);
                }

                return null;
            }

            return null;
        }

        return null;
    }

    // Returns the model's IMDB page
    public String imdbPage() {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if (dataUrl != null && dataName != null) {
            String url = async(dataUrl);

            if (url != null) {
                Pattern pattern = Pattern.compile(PATTERN_IMDB);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find()) {
                    return String.format("https://www.imdb.com/%s", matcher.group(1));
                }

                return null;
            }

            return null;
        }

        return null;
    }

    /* GETTERS END */
}
