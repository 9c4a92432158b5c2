/*
 * Checks FeetOfTheYear against the local site that SiteStandIn starts once per JVM: reading by
 * rank alone, choosing among the entries of a rank with an index, and null pictures for an empty
 * gallery.
 */
package io.github.obsanex.wikifeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FeetOfTheYearTest {

    @BeforeClass
    public static void site() throws Exception {
        SiteStandIn.start();
    }

    @Test
    public void aRankAloneReadsTheNewestYearsEntry() {
        FeetOfTheYear model = new FeetOfTheYear(1);

        assertEquals("Cora Vance", model.modelName());
        assertEquals("https://www.wikifeet.com/Cora_Vance", model.modelPage());
        // The test does not fix which gallery picture is taken, so the pattern accepts each id it
        // lists.
        assertTrue(model.image().matches("https://pics\\.wikifeet\\.com/Cora-Vance-feet-400[123]\\.jpg"));
        assertEquals("6", model.shoeSize());
        assertEquals("90", model.beautifulRating());
    }

    @Test
    public void anIndexPicksAmongTheEntriesOfARank() {
        assertEquals("Ada Marlow", new FeetOfTheYear(1, 2).modelName());
        assertEquals("Cora Vance", new FeetOfTheYear(1, 5).modelName());
        // A rank with no entry on the year page gives null rather than an exception.
        assertNull(new FeetOfTheYear(4).modelName());
    }

    @Test
    public void picturesAreNullForAnEmptyGallery() throws Exception {
        SiteStandIn.change(SiteStandIn::emptyGalleries);
        try {
            FeetOfTheYear model = new FeetOfTheYear(1);

            assertNull(model.thumbnail());
            assertNull(model.image());
        } finally {
            // Restoring in finally puts the served data back even when an assertion fails, because
            // later tests read the same data file.
            SiteStandIn.restore();
        }
    }
}
