/*
 * Looks a model up by the name given as the first program argument and prints each profile field,
 * one line a field. modelName is printed outside the try because it does not throw for an adult
 * model. Every other getter may throw AdultContentException, which ends the listing and prints its
 * message.
 */
import io.github.obsanex.wikifeet.AdultContentException;
import io.github.obsanex.wikifeet.WikiFeet;

/**
 * Prints the profile of the model found by the name given as the argument.
 */
public class Example {
    public static void main(String[] args) {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before anything is
        // printed.
        WikiFeet model = new WikiFeet(args[0]);
        System.out.println("modelName: " + model.modelName());
        try {
            System.out.println("modelPage: " + model.modelPage());
            System.out.println("thumbnail: " + model.thumbnail());
            System.out.println("image: " + model.image());
            System.out.println("shoeSize: " + model.shoeSize());
            System.out.println("birthPlace: " + model.birthPlace());
            System.out.println("birthDate: " + model.birthDate());
            System.out.println("rating: " + model.rating());
            System.out.println("beautifulRating: " + model.beautifulRating());
            System.out.println("niceRating: " + model.niceRating());
            System.out.println("okRating: " + model.okRating());
            System.out.println("badRating: " + model.badRating());
            System.out.println("uglyRating: " + model.uglyRating());
            System.out.println("ratingStats: " + model.ratingStats());
            System.out.println("imdbPage: " + model.imdbPage());
        } catch (AdultContentException ex) {
            System.out.println(ex.getMessage());
        }
    }
}
