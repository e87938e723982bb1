package sorting;

import java.util.Comparator;
import java.util.Objects;

import app.places.Place;

/**
 * Orders places by postal code, which Place keeps in region, ignoring case; a null one as empty text.
 */
public class PostalCodeComparator implements Comparator<Place> {
    @Override
    public int compare(Place a, Place b) {
        return Objects.toString(a.region, "").compareToIgnoreCase(Objects.toString(b.region, ""));
    }
}
