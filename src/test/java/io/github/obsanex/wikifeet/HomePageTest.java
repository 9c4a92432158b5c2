/*
 * Checks the three models read from the home page: the day's and the week's fixed ones, the random
 * one by matching its name back to the data, and null pictures when every gallery is emptied. Each
 * test class calls SiteStandIn.start, which starts the site only on its first call.
 */
package io.github.obsanex.wikifeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class HomePageTest {

    @BeforeClass
    public static void site() throws Exception {
        SiteStandIn.start();
    }

    @Test
    public void feetOfTheDayReadsTheDaysModel() {
        FeetOfTheDay model = new FeetOfTheDay();

        assertEquals("Ada Quill", model.modelName());
        assertEquals("https://www.wikifeet.com/Ada_Quill", model.modelPage());
        assertEquals("https://thumbs.wikifeet.com/2001.jpg", model.thumbnail());
        assertEquals("https://pics.wikifeet.com/Ada-Quill-feet-2001.jpg", model.image());
        assertEquals("7.5", model.shoeSize());
        assertEquals("3.00", model.rating());
        assertEquals("20", model.uglyRating());
        // The site writes an IMDb link only for a model whose data has an imdb key, so null here
        // means the day's model has none.
        assertNull(model.imdbPage());
    }

    @Test
    public void feetOfTheWeekReadsTheWeeksModel() {
        FeetOfTheWeek model = new FeetOfTheWeek();

        assertEquals("Cora Vance", model.modelName());
        assertEquals("https://www.wikifeet.com/Cora_Vance", model.modelPage());
        assertEquals("Chile", model.birthPlace());
        assertEquals("4.88", model.rating());
        assertEquals("100", model.ratingStats());
        assertEquals("https://www.imdb.com/name/nm9000004/", model.imdbPage());
    }

    @Test
    public void randomFeetReadsAModelOfTheData() throws Exception {
        RandomFeet random = new RandomFeet();
        // The site makes the random pick on each home page request, so the test reads the data
        // file directly and finds the entry whose path, with underscores turned into spaces,
        // equals the name that was read.
        JSONArray models = new JSONObject(Files.readString(Path.of("stubs/site.json"))).getJSONArray("models");
        JSONObject model = null;
        for (int i = 0; i < models.length(); i++) {
            if (models.getJSONObject(i).getString("path").replace('_', ' ').equals(random.modelName())) {
                model = models.getJSONObject(i);
            }
        }

        // The name that was read is the failure message, so an unmatched pick shows which name
        // came back.
        assertNotNull(random.modelName(), model);
        assertEquals("https://www.wikifeet.com/" + model.getString("path"), random.modelPage());
        assertEquals(model.getString("birthDate"), random.birthDate());
        assertEquals(String.valueOf(model.getJSONObject("votes").getInt("beautiful")), random.beautifulRating());
    }

    @Test
    public void picturesAreNullForAnEmptyGallery() throws Exception {
        // Every model's gallery is emptied, so whichever model the random pick lands on has no
        // pictures.
        SiteStandIn.change(SiteStandIn::emptyGalleries);
        try {
            FeetOfTheDay day = new FeetOfTheDay();
            FeetOfTheWeek week = new FeetOfTheWeek();
            RandomFeet random = new RandomFeet();

            assertNull(day.thumbnail());
            assertNull(day.image());
            assertNull(week.thumbnail());
            assertNull(week.image());
            assertNull(random.thumbnail());
            assertNull(random.image());
        } finally {
            SiteStandIn.restore();
        }
    }
}
