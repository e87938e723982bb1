package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by country, ignoring case; a null one as empty text.
 */
public class CountryComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.country, "").compareToIgnoreCase(Objects.toString(b.country, ""));
    }
}
