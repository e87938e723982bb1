package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by city, which Place keeps in streetName, ignoring case; a null one as empty text.
 */
public class CityComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.streetName, "").compareToIgnoreCase(Objects.toString(b.streetName, ""));
    }
}
