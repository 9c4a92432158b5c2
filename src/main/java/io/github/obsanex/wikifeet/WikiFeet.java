/*
 * Looks up one person on wikifeet.com and scrapes details from their page. The constructor runs a
 * name search once and stores the first hit as a small JSON string (name, username, url) in
 * MODEL_INFO. Every public getter reads that string, and all of them except modelName fetch the
 * person's page again on each call and pull one value out with a regular expression. A page
 * containing the adult-content warning makes those getters throw AdultContentException instead of
 * returning data, while a failed fetch, a missing search hit or an unmatched pattern gives null.
 */
package io.github.obsanex.wikifeet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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

public class WikiFeet {

    /**
     * Holds the search term as given; only modelInfo reads it, and only during construction.
     */
    private final String MODEL_NAME;
    /**
     * JSON text with the keys name, username and url, or null when the search failed; every
     * getter's lookups go through it, so a null here makes them all return null.
     */
    private final String MODEL_INFO;

    /**
     * Group 1 captures the display name assigned to .value and group 2 the page path passed to
     * encodeURI; it is matched against the search reply after its backslashes have been stripped.
     */
    private final String PATTERN_MODEL_INFO = ".value='(.*?)';parent.location='\\/' \\+ encodeURI\\('(.*?)'\\)";
    private final String PATTERN_RATING_INFO = "width:100%'>(.*?)<br><span style='color:#abc'>(.*?)</span>";
    private final String PATTERN_ID = "messanger\\['gdata'\\] \\= (\\[.*?\\]);";
    private final String PATTERN_SHOE_SIZE = "id=ssize_label>(.*?)<a";
    private final String PATTERN_BIRTH_PLACE = "id=nation_label>(.*?)<a";
    private final String PATTERN_BIRTH_DATE = "id=bdate_label>(.*?)<a";
    private final String PATTERN_RATING = "white-space:nowrap' >&nbsp;\\((.*?) feet\\)</div>";
    private final String PATTERN_RATING_STATS = "Feet rating stats \\((.*?) (.*?)<br>";
    private final String PATTERN_RATING_GORGEOUS = "Rating(.*?)&nbsp;\\((.*?) feet\\)</div>";
    private final String PATTERN_IMDB = "www.imdb.com/(.*?)'(.*?)Go to IMDb page";
    private final String PATTERN_ADULT = "WARNING: CONTAINS ADULT CONTENT(.*?)Switch to wikiFeet X";

    /**
     * Construction does a blocking network search through modelInfo; MODEL_NAME must be assigned
     * first because modelInfo reads it.
     */
    public WikiFeet(String modelName) {
        this.MODEL_NAME = modelName;
        this.MODEL_INFO = modelInfo();
    }

    /**
     * Returns the whole response body, or null on any exception, including a malformed URL or an
     * error status raised by getInputStream.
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

                // readLine drops line breaks, so the page becomes a single line; this lets the
                // non-greedy groups, whose dot does not match newlines, span what were separate
                // lines.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                return builder.toString();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    private String async(String url) {
        try {
            CompletableFuture<String> completableFuture = CompletableFuture.supplyAsync(() -> http(url));

            // get() blocks until the fetch on the common pool finishes, so callers still wait for
            // the body; a null from http comes back unchanged.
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
     * Returns the string stored under key, or null when info is null, the text is not a JSON
     * object, or the key is missing or not a string.
     */
    private String json(String info, String key) {
        try {
            if(info == null)  return null;
            return new JSONObject(info).getString(key);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Despite its parameter name, receives the fetched page text and reports whether the
     * adult-content warning block appears anywhere in it.
     */
    private boolean isAdultContent(String url) {
        Pattern pattern = Pattern.compile(PATTERN_ADULT);
        Matcher matcher = pattern.matcher(url);
        return matcher.find();
    }

    private String modelInfo() {
        try {
            // URLEncoder turns spaces into plus signs. Backslashes are removed so escaped slashes
            // such as \/ become /, which the pattern expects; if async returns null, replaceAll
            // throws and the catch below gives null.
            String url = async( String.format("https://www.wikifeet.com/perl/ajax.fpl?req=suggest&gender=undefined&value=%s", URLEncoder.encode(MODEL_NAME, StandardCharsets.UTF_8.toString()) ) ).replaceAll("\\\\", "");
            Pattern pattern = Pattern.compile(PATTERN_MODEL_INFO);

            if(url == null) return null;
            Matcher matcher = pattern.matcher(url);

            // Only the first suggestion in the reply is used.
            if(matcher.find()) {
                String modelName = matcher.group(1);
                // Underscores and spaces become hyphens for picture file names, so a path
                // Some_Name gives the username Some-Name, while url keeps the path as it was.
                String modelUsername = matcher.group(2).replaceAll("_| ", "-");
                String modelUrl = String.format("https://www.wikifeet.com/%s", matcher.group(2));

                return new JSONObject().put("name", modelName).put("username", modelUsername).put("url", modelUrl).toString();
            }
            return null;
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Builds a JSON object mapping each rating label (group 2) to its value (group 1) over all
     * matches; a label seen twice keeps its last value. The five public rating getters each read
     * one key from it.
     */
    private String ratingInfo() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;
        Pattern pattern = Pattern.compile(PATTERN_RATING_INFO);

        Matcher matcher = pattern.matcher(url);
        JSONObject json = new JSONObject();
        
        // The warning check runs before any match is read, so an adult page throws even when the
        // rating pattern would match.
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        while(matcher.find()) json.put(matcher.group(2), matcher.group(1));
        return json.toString();
    }

    /**
     * Returns one picture id taken from the page's gallery data, or null when that data is absent
     * or unusable.
     */
    private String id() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;
        Pattern pattern = Pattern.compile(PATTERN_ID);

        Matcher matcher = pattern.matcher(url);
        Random random = new Random();
        
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        if(matcher.find()) {
            // The captured text is a JSON array of objects, and each object's "pid" is read. A
            // missing pid becomes an empty string through optString; text that is not such an
            // array gives null.
            try {
                JSONArray jsonArray = new JSONArray(matcher.group(1));
                List<String> id = IntStream.range(0, jsonArray.length())
                    .mapToObj(index -> ((JSONObject) jsonArray.get(index)).optString("pid"))
                    .collect(Collectors.toList());

                // Picks one picture id at random, so repeated calls can return different ids. An
                // empty array gives null, because nextInt rejects a bound of zero.
                if(id.isEmpty()) return null;
                return id.get(random.nextInt(id.size()));
            } catch (JSONException | ClassCastException ex) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Reads the stored name only, with no network request; null when the search found nothing.
     */
    public String modelName() {
        String data = json(MODEL_INFO, "name");
        if(data != null) return data;
        return null;
    }

    /**
     * Fetches the page solely for the adult-content check, then returns the stored URL rather than
     * anything read from the page.
     */
    public String modelPage() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;            
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        return dataUrl;
    }

    /**
     * Each call fetches the page again through id(), so two calls may name different pictures.
     */
    public String thumbnail() throws AdultContentException {
        String pid = id();
        if(pid != null) return String.format("https://thumbs.wikifeet.com/%s.jpg", pid);
        return null;
    }

    public String image() throws AdultContentException {
        String data = json(MODEL_INFO, "username");
        String pid = id();
        // username comes from MODEL_INFO and pid from a fresh page fetch; for example Some-Name
        // and 123 give the path Some-Name-feet-123.jpg.
        if(pid != null && data != null) return String.format("https://pics.wikifeet.com/%1$s-feet-%2$s.jpg", data, pid);
        return null;
    }

    /**
     * Returns the raw text captured after the shoe-size label up to the next <a, without trimming.
     */
    public String shoeSize() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;
        Pattern pattern = Pattern.compile(PATTERN_SHOE_SIZE);

        Matcher matcher = pattern.matcher(url);
        
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        if(matcher.find()) return matcher.group(1);
        return null;
    }

    /**
     * Same steps as shoeSize, using the birth-place label.
     */
    public String birthPlace() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;
        Pattern pattern = Pattern.compile(PATTERN_BIRTH_PLACE);

        Matcher matcher = pattern.matcher(url);
        
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        if(matcher.find()) return matcher.group(1);
        return null;
    }

    /**
     * Same steps as shoeSize, using the birth-date label.
     */
    public String birthDate() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;
        Pattern pattern = Pattern.compile(PATTERN_BIRTH_DATE);

        Matcher matcher = pattern.matcher(url);
        
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        if(matcher.find()) return matcher.group(1);
        return null;
    }

    /**
     * The first pattern is tried first; only when it finds nothing is the second used, whose group
     * 2 holds the text before " feet)".
     */
    public String rating() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;

        Matcher matcher = Pattern.compile(PATTERN_RATING).matcher(url); 
        Matcher matcherGorgeous = Pattern.compile(PATTERN_RATING_GORGEOUS).matcher(url);
        
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        if(matcher.find()) return matcher.group(1);
        else if(matcherGorgeous.find()) return matcherGorgeous.group(2);
        return null;
    }

    /**
     * Each rating getter calls ratingInfo, so each one fetches and parses the page again; a null
     * ratingInfo or a missing key gives null.
     */
    public String beautifulRating() throws AdultContentException {
        String data = json(ratingInfo(), "beautiful");
        if(data != null) return data;
        return null;
    }

    public String niceRating() throws AdultContentException {
        String data = json(ratingInfo(), "nice");
        if(data != null) return data;
        return null;
    }

    public String okRating() throws AdultContentException {
        String data = json(ratingInfo(), "ok");
        if(data != null) return data;
        return null;
    }

    public String badRating() throws AdultContentException {
        String data = json(ratingInfo(), "bad");
        if(data != null) return data;
        return null;
    }

    public String uglyRating() throws AdultContentException {
        String data = json(ratingInfo(), "ugly");
        if(data != null) return data;
        return null;
    }

    /**
     * Group 1 stops at the first space after the opening parenthesis, so only the first word of
     * the stats text is returned.
     */
    public String ratingStats() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;
        Pattern pattern = Pattern.compile(PATTERN_RATING_STATS);

        Matcher matcher = pattern.matcher(url);
        
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        if(matcher.find()) return matcher.group(1);
        return null;
    }

    /**
     * Group 1 is the IMDb path up to the first single quote, which is then placed back behind the
     * IMDb host.
     */
    public String imdbPage() throws AdultContentException {
        String dataUrl = json(MODEL_INFO, "url");
        String dataName = json(MODEL_INFO, "name");

        if(dataUrl == null || dataName == null) return null;
        String url = async(dataUrl);
        
        if(url == null) return null;
        Pattern pattern = Pattern.compile(PATTERN_IMDB);

        Matcher matcher = pattern.matcher(url);
        
        if(isAdultContent(url)) throw new AdultContentException(dataName);
        if(matcher.find()) return String.format("https://www.imdb.com/%s", matcher.group(1));
        return null;
    }
}
