/*
 * Checks WikiFeet against the local site: a name found by part of it, the first of several
 * matches, an unknown name, an adult model whose page getters throw, the top-rating layout and an
 * empty gallery.
 */
package io.github.obsanex.wikifeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class WikiFeetTest {

    @BeforeClass
    public static void site() throws Exception {
        SiteStandIn.start();
    }

    @Test
    public void readsTheProfileOfAModelFoundByPartOfItsName() throws Exception {
        // The site's suggestion search matches the value anywhere in a name and ignores case, so a
        // lower-case surname finds the model.
        WikiFeet model = new WikiFeet("marlow");

        assertEquals("Ada Marlow", model.modelName());
        assertEquals("https://www.wikifeet.com/Ada_Marlow", model.modelPage());
        assertTrue(model.thumbnail().matches("https://thumbs\\.wikifeet\\.com/100[12]\\.jpg"));
        assertTrue(model.image().matches("https://pics\\.wikifeet\\.com/Ada-Marlow-feet-100[12]\\.jpg"));
        assertEquals("8", model.shoeSize());
        assertEquals("Canada", model.birthPlace());
        assertEquals("1990-04-12", model.birthDate());
        // The rating is the vote-weighted average, 5 for beautiful down to 1 for ugly: (5*50 +
        // 4*30 + 3*10 + 2*6 + 1*4) / 100 = 416 / 100, printed as 4.16. ratingStats is the vote
        // total, 100.
        assertEquals("4.16", model.rating());
        assertEquals("50", model.beautifulRating());
        assertEquals("30", model.niceRating());
        assertEquals("10", model.okRating());
        assertEquals("6", model.badRating());
        assertEquals("4", model.uglyRating());
        assertEquals("100", model.ratingStats());
        assertEquals("https://www.imdb.com/name/nm9000001/", model.imdbPage());
    }

    @Test
    public void takesTheFirstOfSeveralSuggestions() throws Exception {
        // The site lists suggestions in data order, and the shoe size shows that the first
        // suggestion's profile was read.
        WikiFeet model = new WikiFeet("ada");

        assertEquals("Ada Marlow", model.modelName());
        assertEquals("8", model.shoeSize());
    }

    @Test
    public void answersNullForAnUnknownName() throws Exception {
        WikiFeet model = new WikiFeet("Nobody Here");

        for (String value : Arrays.asList(model.modelName(), model.modelPage(), model.thumbnail(), model.image(),
                model.shoeSize(), model.birthPlace(), model.birthDate(), model.rating(), model.beautifulRating(),
                model.niceRating(), model.okRating(), model.badRating(), model.uglyRating(), model.ratingStats(),
                model.imdbPage())) {
            assertNull(value);
        }
    }

    @Test
    public void pageGettersThrowForAnAdultModel() {
        WikiFeet model = new WikiFeet("Bree Falk");

        // The name comes back even for an adult model. Only the getters that read the profile page
        // throw, each with the name followed by Contains Adult Content.
        assertEquals("Bree Falk", model.modelName());
        for (ThrowingRunnable getter : Arrays.<ThrowingRunnable>asList(model::modelPage, model::thumbnail, model::image,
                model::shoeSize, model::birthPlace, model::birthDate, model::rating, model::beautifulRating,
                model::niceRating, model::okRating, model::badRating, model::uglyRating, model::ratingStats,
                model::imdbPage)) {
            assertEquals("Bree Falk Contains Adult Content", assertThrows(AdultContentException.class, getter).getMessage());
        }
    }

    @Test
    public void readsATopRatingFromTheGorgeousLayout() throws Exception {
        // An average of 4.88 is at least 4.5, so the site writes it in the gorgeous layout instead
        // of the plain one.
        assertEquals("4.88", new WikiFeet("cora").rating());
    }

    @Test
    public void picturesAreNullForAnEmptyGallery() throws Exception {
        SiteStandIn.change(SiteStandIn::emptyGalleries);
        try {
            WikiFeet model = new WikiFeet("marlow");

            assertNull(model.thumbnail());
            assertNull(model.image());
            // The shoe size is still read, so an empty gallery affects only the two picture
            // getters.
            assertEquals("8", model.shoeSize());
        } finally {
            SiteStandIn.restore();
        }
    }
}
