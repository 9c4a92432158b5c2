/*
 * Looks up one country's value in each of four wikifeet.com poll pages. Each public getter fetches
 * its poll page, cuts out the country rows of an embedded chart table with a regex, and wraps them
 * as {"country":[...]} JSON. json() then passes that through country(), which builds a map keyed
 * by upper-case country name, and reads the requested country's formatted value. Pages are fetched
 * anew on every call, and any failure along the way gives null.
 */
package io.github.obsanex.wikifeet;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WikiFeetCountryStats {
    /**
     * Upper-cased on each lookup so it matches the upper-case keys built by country(); it must not
     * be null, since toUpperCase is called on it.
     */
    private final String COUNTRY_NAME;

    /**
     * Skips the header row naming the Country column and captures the rows after it, through the
     * first ']' that follows whitespace; the capture therefore ends with the bracket that closes
     * the row list.
     */
    private final String PATTERN_ROMAN_FEET = "\\[\\\"Country\\\", \\\"Favor longer second toe\\\"\\],(.*?\\s*\\s])";
    private final String PATTERN_FOOT_TATTOOS = "\\[\\\"Country\\\", \\\"Favor foot tattoos\\\"\\],(.*?\\s*\\s])";
    private final String PATTERN_PAINTED_TOES = "\\[\\\"Country\\\", \\\"Favor painted toes\\\"\\],(.*?\\s*\\s])";
    private final String PATTERN_SECRET_FEET_LOVER = "\\[\\\"Country\\\", \\\"Keep it secret\\\"\\],(.*?\\s*\\s])";

    public WikiFeetCountryStats(String countryName) {
        this.COUNTRY_NAME = countryName;
    }

    /**
     * Returns the page body, or null on any exception such as an unreachable host or an error
     * status.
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

                // Lines are joined without breaks, so the patterns' whitespace classes meet spaces
                // rather than newlines.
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

            // get() blocks, so the caller waits for the fetch; a null body passes through
            // unchanged.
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
     * The info string is first reshaped by country(). A null result from country() ends in null
     * here.
     */
    private String json(String info, String key) {
        try {
            if(info == null)  return null;
            String table = country(info);
            if(table == null) return null;
            return new JSONObject(table).getString(key);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Each row must be an array whose first item is the country name and whose second is an object
     * with a string "f"; a row ["Peru", {"f":"x"}] yields "PERU":"x". One malformed row makes the
     * whole table null, and names that differ only in case keep the last value.
     */
    private String country(String info) {
        try {
            JSONObject object = new JSONObject(info);
            JSONArray array = object.getJSONArray("country");
            JSONObject json = new JSONObject();
            for(int i = 0; i < array.length(); i++) {
                String name = array.getJSONArray(i).getString(0);
                String value = array.getJSONArray(i).getJSONObject(1).getString("f");
                json.put(name.toUpperCase(), value);
            }
            return json.toString();
        } catch(Exception ex) {
            return null;
        }
    }

    private String romanFeetInfo() {
        String url = async("https://www.wikifeet.com/polls/1");
        Pattern pattern = Pattern.compile(PATTERN_ROMAN_FEET);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            // The captured rows already end with the ']' that closes the list, so adding '[' and
            // '}' yields a complete JSON object for country().
            if(matcher.find()) return String.format("{\"country\":[%s}", matcher.group(1));
            return null;
        }
        return null;
    }

    private String footTattoosInfo() {
        // Same steps as romanFeetInfo, against poll 2 and its foot-tattoo column.
        String url = async("https://www.wikifeet.com/polls/2");
        Pattern pattern = Pattern.compile(PATTERN_FOOT_TATTOOS);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return String.format("{\"country\":[%s}", matcher.group(1));
            return null;
        }
        return null;
    }

    private String paintedToesInfo() {
        // Same steps as romanFeetInfo, against poll 3 and its painted-toes column.
        String url = async("https://www.wikifeet.com/polls/3");
        Pattern pattern = Pattern.compile(PATTERN_PAINTED_TOES);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return String.format("{\"country\":[%s}", matcher.group(1));
            return null;
        }
        return null;
    }

    private String secretFeetLoverInfo() {
        // Same steps as romanFeetInfo, against poll 4 and its keep-it-secret column.
        String url = async("https://www.wikifeet.com/polls/4");
        Pattern pattern = Pattern.compile(PATTERN_SECRET_FEET_LOVER);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return String.format("{\"country\":[%s}", matcher.group(1));
            return null;
        }
        return null;
    }

    /**
     * Returns the country's formatted value from the chart, or null when the page, the pattern,
     * the table or the country is missing.
     */
    public String romanFeet() {
        String data = json(romanFeetInfo(), COUNTRY_NAME.toUpperCase());
        if(data != null) return data;
        return null;
    }

    public String footTattoos() {
        String data = json(footTattoosInfo(), COUNTRY_NAME.toUpperCase());
        if(data != null) return data;
        return null;
    }

    public String paintedToes() {
        String data = json(paintedToesInfo(), COUNTRY_NAME.toUpperCase());
        if(data != null) return data;
        return null;
    }

    public String secretFeetLover() {
        String data = json(secretFeetLoverInfo(), COUNTRY_NAME.toUpperCase());
        if(data != null) return data;
        return null;
    }
}
