/*
 * Checks the site-wide poll shares of WikiFeetStats and the per-country shares of
 * WikiFeetCountryStats. The cases are a country name in mixed case, an unknown country, and a
 * table row with no votes.
 */
package io.github.obsanex.wikifeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatsTest {

    @BeforeClass
    public static void site() throws Exception {
        SiteStandIn.start();
    }

    @Test
    public void wikiFeetStatsReadsEachPollsShares() {
        WikiFeetStats stats = new WikiFeetStats();

        // Each site-wide share is one answer's votes, summed over all countries, as a rounded
        // percent of the poll's total. The answers of each poll here add up to 100.
        assertEquals("55%", stats.romanFeet());
        assertEquals("45%", stats.greekFeet());
        assertEquals("50%", stats.notFootTattoos());
        assertEquals("27%", stats.maybeFootTattoos());
        assertEquals("23%", stats.footTattoos());
        assertEquals("37%", stats.naturalToes());
        assertEquals("63%", stats.paintedToes());
        assertEquals("67%", stats.secretFeetLover());
        assertEquals("33%", stats.openFeetLover());
    }

    @Test
    public void countryStatsFindsACountryWrittenInOtherCase() {
        WikiFeetCountryStats stats = new WikiFeetCountryStats("jApAn");

        assertEquals("25%", stats.romanFeet());
        assertEquals("10%", stats.footTattoos());
        assertEquals("45%", stats.paintedToes());
        assertEquals("90%", stats.secretFeetLover());
    }

    @Test
    public void countryStatsAnswersNullForAnUnknownCountry() {
        // An unknown country gives null, not an exception.
        assertNull(new WikiFeetCountryStats("Atlantis").romanFeet());
    }

    @Test
    public void countryStatsAnswersNullWhenATableRowHasNoShare() throws Exception {
        // France without votes gets a null cell in the first poll's table.
        SiteStandIn.change(data -> data.getJSONArray("polls").getJSONObject(0).getJSONArray("countries")
                .getJSONObject(0).put("votes", new JSONArray("[0, 0]")));
        try {
            WikiFeetCountryStats stats = new WikiFeetCountryStats("Japan");

            // With a null cell anywhere in the first poll's table, Japan's share from that poll is
            // null too, while the foot tattoo poll still gives its value.
            assertNull(stats.romanFeet());
            assertEquals("10%", stats.footTattoos());
        } finally {
            SiteStandIn.restore();
        }
    }
}
