/*
 * Checked exception whose message always gets " Contains Adult Content" appended to the caller's
 * text.
 */
package io.github.obsanex.wikifeet;

public class AdultContentException extends Exception {
    public AdultContentException(String message) {
        super(message + " Contains Adult Content");
    }
}
