package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by street address, ignoring case; a null one as empty text.
 */
public class StreetComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.street, "").compareToIgnoreCase(Objects.toString(b.street, ""));
    }
}
