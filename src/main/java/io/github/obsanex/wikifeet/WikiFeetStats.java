/*
 * Reads overall answer results from four wikifeet.com poll pages. Each public method fetches its
 * poll page anew, finds the row that starts with one answer's label, and returns the text shown
 * inside that row's bar. Methods that share a page still fetch it separately. No state is kept
 * between calls, so the object needs no setup, and a failed fetch or a label absent from the page
 * gives null.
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

public class WikiFeetStats {
    /**
     * Group 1 lazily skips from the label to the first " width:", group 2 is the bar width before
     * '%', and group 3 is the shown text up to the row's closing tags; every method returns group
     * 3 only, never the width.
     */
    private final String PATTERN_ROMAN_FEET = "Liked Roman / Egyptian feet better(.*?) width:(.*?)%'>(.*?)</div></td></tr>";
    private final String PATTERN_GREEK_FEET = "Liked Greek feet / Morton's toe better(.*?) width:(.*?)%'>(.*?)</div></td></tr>";
    private final String PATTERN_NOT_FOOT_TATTOOS = "I Don't like foot tattoos(.*?) width:(.*?)%'>(.*?)</div></td></tr>";
    private final String PATTERN_MAYBE_FOOT_TATTOOS = "I Sometimes like foot tattoos(.*?) width:(.*?)%'>(.*?)</div></td></tr>";
    private final String PATTERN_FOOT_TATTOOS = "I Like foot tattoos(.*?) width:(.*?)%'>(.*?)</div></td></tr>";
    private final String PATTERN_NATURAL_TOES = "I like natural toes better(.*?) width:(.*?)%'>(.*?)</div></td></tr>";
    private final String PATTERN_PAINTED_TOES = "I like painted toes better(.*?) width:(.*?)%'>(.*?)</div></td></tr>";
    private final String PATTERN_SECRET_FEET_LOVER = "No, I keep it to myself(.*?) width:(.*?)%'>(.*?)</div></td></tr>";
    private final String PATTERN_OPEN_FEET_LOVER = "Yes, I am open about it(.*?) width:(.*?)%'>(.*?)</div></td></tr>";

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

                // Lines are joined without breaks, so a row split over several source lines can
                // still match as one.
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

            // get() blocks, so the fetch runs on the common pool while the caller waits for it; a
            // null body passes through unchanged.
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
     * Poll 1 holds both the Roman / Egyptian and the Greek answers; romanFeet and greekFeet each
     * fetch it separately.
     */
    public String romanFeet() {
        String url = async( "https://www.wikifeet.com/polls/1" );
        Pattern pattern = Pattern.compile(PATTERN_ROMAN_FEET);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            // find() takes the first occurrence of the label, so if the label text repeats on the
            // page, only its first row counts.
            if(matcher.find()) return matcher.group(3);
            return null;
        }
        return null;
    }

    public String greekFeet() {
        String url = async("https://www.wikifeet.com/polls/1");
        Pattern pattern = Pattern.compile(PATTERN_GREEK_FEET);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return matcher.group(3);
            return null;
        }
        return null;
    }

    /**
     * Poll 2 holds three answers (not, sometimes and liked), and each method matches its own
     * label.
     */
    public String notFootTattoos() {
        String url = async("https://www.wikifeet.com/polls/2");
        Pattern pattern = Pattern.compile(PATTERN_NOT_FOOT_TATTOOS);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return matcher.group(3);
            return null;
        }
        return null;
    }

    public String maybeFootTattoos() {
        String url = async("https://www.wikifeet.com/polls/2");
        Pattern pattern = Pattern.compile(PATTERN_MAYBE_FOOT_TATTOOS);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return matcher.group(3);
            return null;
        }
        return null;
    }

    public String footTattoos() {
        String url = async("https://www.wikifeet.com/polls/2");
        Pattern pattern = Pattern.compile(PATTERN_FOOT_TATTOOS);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return matcher.group(3);
            return null;
        }
        return null;
    }

    /**
     * Poll 3 covers natural versus painted toes; this method matches the natural-toes answer.
     */
    public String naturalToes() {
        String url = async("https://www.wikifeet.com/polls/3");
        Pattern pattern = Pattern.compile(PATTERN_NATURAL_TOES);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return matcher.group(3);
            return null;
        }
        return null;
    }

    /**
     * Same page as naturalToes, fetched again, matching the painted-toes answer.
     */
    public String paintedToes() {
        String url = async("https://www.wikifeet.com/polls/3");
        Pattern pattern = Pattern.compile(PATTERN_PAINTED_TOES);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return matcher.group(3);
            return null;
        }
        return null;
    }

    /**
     * Poll 4 asks whether the liking is kept secret or open; this method matches the "keep it to
     * myself" answer.
     */
    public String secretFeetLover() {
        String url = async("https://www.wikifeet.com/polls/4");
        Pattern pattern = Pattern.compile(PATTERN_SECRET_FEET_LOVER);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find())  return matcher.group(3);
            return null;
        }
        return null;
    }

    /**
     * Same page as secretFeetLover, fetched again, matching the "open about it" answer.
     */
    public String openFeetLover() {
        String url = async("https://www.wikifeet.com/polls/4");
        Pattern pattern = Pattern.compile(PATTERN_OPEN_FEET_LOVER);
        if (url != null) {
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) return matcher.group(3);
            return null;
        }
        return null;
    }
}
