package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by postal code, ignoring case; a null one as empty text.
 */
public class PostalCodeComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.postalCode, "").compareToIgnoreCase(Objects.toString(b.postalCode, ""));
    }
}
