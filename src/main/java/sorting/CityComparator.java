package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by city, ignoring case; a null one as empty text.
 */
public class CityComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.city, "").compareToIgnoreCase(Objects.toString(b.city, ""));
    }
}
